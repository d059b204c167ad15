/*
 * Exposes a React Native module named "Yuv" whose fetch method downloads one 4:2:2 YUV frame as an
 * HTTP byte range, converts it to a BMP with YuvDataKit and writes it to a destination path. On
 * success the promise resolves with that path. The work runs on a four-thread pool: fetch hands a
 * FetchThread task to it, and the task calls fetchYuvData, validates the bytes, converts them,
 * then calls createBmpFile. Any failure inside the task rejects the promise instead.
 */
package com.mivevik.react.module.yuv;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YuvModule extends ReactContextBaseJavaModule {
  /**
   * A fixed pool of four threads is shared by all fetch calls, so extra requests wait in its
   * queue.
   */
  private ExecutorService executorService = Executors.newFixedThreadPool(4);

  public YuvModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "Yuv";
  }

  @ReactMethod
  public void fetch(
      String pathname,
      int begin,
      int width,
      int height,
      String format,
      String destination,
      Promise promise) {
    // An existing destination file is taken as already produced: the promise resolves at once, and
    // nothing is downloaded or checked.
    if (new File(destination).exists()) {
      if (promise != null) {
        promise.resolve(destination);
      }
    } else {
      executorService.execute(new FetchThread(
          pathname,
          begin,
          width,
          height,
          format,
          destination,
          promise));
    }
  }

  /**
   * Requests the inclusive byte range begin..end and accepts 200 or 206; any other response code,
   * and any exception, comes out as a RuntimeException. On 200 the whole body is read, which can
   * be longer than the requested range.
   */
  private byte[] fetchYuvData(String pathname, int begin, int end) {
    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      URL url = new URL(pathname);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(3000);
      conn.setReadTimeout(5000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Range", "bytes=" + begin + "-" + end);
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK ||
          code == HttpURLConnection.HTTP_PARTIAL) {
        is = conn.getInputStream();
        byte[] data = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len;
        // Copies the body in 1 KB chunks until the stream ends.
        while (
            (len = is.read(data)) != -1) {
          outputStream.write(data, 0, len);
        }
        return outputStream.toByteArray();
      } else {
        throw new RuntimeException(
            conn.getResponseMessage() +
                " (response code: " +
                code +
                ")");
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    } finally {
      // The stream and the connection are released on both success and failure.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private void createBmpFile(byte[] data, String pathname) {
    FileOutputStream fos = null;
    try {
      // The parent directory is taken up to the last '/'; a path without a '/' makes substring
      // throw, which is caught and rethrown below.
      String directory = pathname.substring(0, pathname.lastIndexOf('/'));
      File dirFile = new File(directory);
      if (!dirFile.exists()) {
        dirFile.mkdirs();
      }
      File file = new File(pathname);
      // Any old file is removed first so the new BMP replaces it entirely.
      if (file.exists()) {
        file.delete();
      }
      fos = new FileOutputStream(file);
      fos.write(data);
    } catch (Exception ex) {
      // Deletes a partly written file so a later fetch cannot find it and resolve with a broken
      // image.
      File file = new File(pathname);
      if (file.exists()) {
        file.delete();
      }
      throw new RuntimeException(ex);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Carries one request's parameters; run downloads, checks, converts and writes the frame, then
   * settles the promise.
   */
  private class FetchThread extends Thread {
    private String url;
    private int begin;
    private int width;
    private int height;
    private String format;
    private String bmp;
    private Promise promise;

    public FetchThread(
        String url,
        int begin,
        int width,
        int height,
        String format,
        String bmp,
        Promise promise) {
      this.url = url;
      this.begin = begin;
      this.width = width;
      this.height = height;
      this.format = format;
      this.bmp = bmp;
      this.promise = promise;
    }

    @Override
    public void run() {
      try {
        // 4:2:2 uses two bytes per pixel; for example, 640x480 needs 614400 bytes, fetched as the
        // range begin..begin+614399.
        int length = width * height * 2;
        byte[] YUV_data = fetchYuvData(url, begin, begin + length - 1);
        // Rejects data of the wrong length, frames under 30 bytes, and frames whose 30 random
        // samples are all zero.
        if (YUV_data.length != length || YUV_data.length < 30 || YuvDataKit.isYuvDataError(YUV_data, 30)) {
          throw new RuntimeException("yuv data error");
        }
        // Any format other than YUYV or NV16 keeps this zero-filled buffer and so produces a black
        // image; a null format throws in the switch and rejects the promise.
        byte[][] RGB_data = new byte[height][width * 3];
        switch (format) {
          case "YUYV":
            RGB_data = YuvDataKit.yuv422YUYV_to_RGB(YUV_data, width, height);
            break;
          case "NV16":
            RGB_data = YuvDataKit.yuv422NV16_to_RGB(YUV_data, width, height);
            break;
        }
        byte[] BMP_data = YuvDataKit.rgbToBmp(RGB_data, width, height);
        createBmpFile(BMP_data, bmp);
        if (promise != null) {
          promise.resolve(bmp);
        }
      } catch (Throwable e) {
        // Catches errors as well as exceptions, so any failure reaches promise.reject when a
        // promise was passed.
        e.printStackTrace();
        if (promise != null) {
          promise.reject(e);
        }
      }
    }
  }
}
