/*
 * Serves raw frames from a local HTTP server that answers byte Range requests. The tests check
 * that YuvModule.fetch() requests only the frame's bytes and converts YUYV and NV16 input to a
 * 24-bit BMP file, padding its rows to four bytes, and resolves with the destination path. They
 * also check that it skips the request when the destination exists and rejects short or all-zero
 * frames without leaving a file.
 */
package com.mivevik.react.module.yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivevik.react.Host;
import com.mivevik.react.Host.TestPromise;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YuvModuleTest {
  /**
   * The frame's offset inside each served file. The bytes before it are filler, so reading from
   * the wrong offset would treat them as pixels.
   */
  private static final int BEGIN = 10;
  // A 4x4 frame: the top two rows red (Y 81, U 90, V 240), the bottom two white (Y 235, U 128, V 128).
  private static final int[] YUYV = {
      81, 90, 81, 240, 81, 90, 81, 240, 81, 90, 81, 240, 81, 90, 81, 240,
      235, 128, 235, 128, 235, 128, 235, 128, 235, 128, 235, 128, 235, 128, 235, 128};
  /**
   * The same image as YUYV in semi-planar form: the 16 Y bytes first, then one interleaved U, V
   * pair for every two pixels of each row.
   */
  private static final int[] NV16 = {
      81, 81, 81, 81, 81, 81, 81, 81, 235, 235, 235, 235, 235, 235, 235, 235,
      90, 240, 90, 240, 90, 240, 90, 240, 128, 128, 128, 128, 128, 128, 128, 128};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final Map<String, byte[]> files = new HashMap<>();
  /**
   * Written by the server's handler thread and read by the test thread.
   */
  private final List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
  private HttpServer server;
  private YuvModule yuv;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      // Expects "bytes=first-last" with both ends given, as inclusive offsets.
      String[] bounds = range.substring("bytes=".length()).split("-");
      byte[] file = files.get(exchange.getRequestURI().getPath());
      // The end is clipped to the file, so a request running past it gets a shorter 206 body; this
      // is how the short frame is served.
      byte[] body = Arrays.copyOfRange(file, Integer.parseInt(bounds[0]),
          Math.min(file.length, Integer.parseInt(bounds[1]) + 1));
      exchange.sendResponseHeaders(206, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    yuv = new Host().module("Yuv");
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Returns the URL of a file made of BEGIN filler bytes followed by the frame, with each int cut
   * to its low byte.
   */
  private String serve(String path, int[] frame) {
    byte[] file = new byte[BEGIN + frame.length];
    Arrays.fill(file, 0, BEGIN, (byte) 0x11);
    for (int i = 0; i < frame.length; i++) {
      file[BEGIN + i] = (byte) frame[i];
    }
    files.put(path, file);
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private TestPromise fetch(String url, String format, String destination) throws Exception {
    TestPromise promise = new TestPromise();
    yuv.fetch(url, BEGIN, 4, 4, format, destination, promise);
    return promise.await();
  }

  @Test
  public void convertsYuyvAndNv16FramesToBmpFiles() throws Exception {
    // The 54-byte header holds "BM", file size 102 (54 + 48), reserved 0, pixel offset 54, info
    // header size 40, width 4, height 4, one plane, 24 bits, no compression and image size 48. The
    // remaining bytes stay zero.
    byte[] header = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) 'B').put((byte) 'M').putInt(102).putInt(0).putInt(54)
        .putInt(40).putInt(4).putInt(4).putShort((short) 1).putShort((short) 24).putInt(0).putInt(48)
        .array();
    byte[] white = new byte[12];
    Arrays.fill(white, (byte) 0xFF);
    // Pixels are stored blue, green, red, three bytes per pixel.
    byte[] red = {0, 0, (byte) 254, 0, 0, (byte) 254, 0, 0, (byte) 254, 0, 0, (byte) 254};
    // Rows are stored bottom-up, so the two white bottom rows come first. Each 4-pixel row is 12
    // bytes, already a multiple of four, so it needs no padding.
    byte[] expected = ByteBuffer.allocate(102).put(header).put(white).put(white).put(red).put(red).array();

    for (String format : new String[] {"YUYV", "NV16"}) {
      String bmp = folder.getRoot() + "/frames/" + format + ".bmp";
      TestPromise promise = fetch(serve("/" + format, format.equals("YUYV") ? YUYV : NV16), format, bmp);
      assertEquals(bmp, promise.value);
      assertArrayEquals(format, expected, Files.readAllBytes(new File(bmp).toPath()));
    }
    // Each request covers offsets 10 to 41, the 32 bytes of a 4x4 frame at two bytes per pixel.
    assertEquals(List.of("bytes=10-41", "bytes=10-41"), ranges);
  }

  @Test
  public void padsEachBmpRowToFourBytes() throws Exception {
    // A 6 by 3 frame at two bytes per pixel: Y is 235 at even indexes and U and V are 128, so
    // every pixel is white.
    int[] white = new int[6 * 3 * 2];
    Arrays.fill(white, 128);
    for (int i = 0; i < white.length; i += 2) {
      white[i] = 235;
    }
    String bmp = folder.getRoot() + "/wide.bmp";
    TestPromise promise = new TestPromise();
    yuv.fetch(serve("/wide", white), BEGIN, 6, 3, "YUYV", bmp, promise);
    assertEquals(bmp, promise.await().value);

    ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(bmp).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // 6 pixels times 3 bytes is 18, padded to 20 per row, so 3 rows take 60 bytes.
    assertEquals(54 + 3 * 20, file.capacity());
    // Offsets 2 and 34 hold the file size and the image size.
    assertEquals(54 + 3 * 20, file.getInt(2));
    assertEquals(3 * 20, file.getInt(34));
    for (int row = 0; row < 3; row++) {
      // Byte 17 is the last color byte of each row, and bytes 18 and 19 are the zero padding.
      assertEquals((byte) 0xFF, file.get(54 + row * 20 + 17));
      assertEquals(0, file.getShort(54 + row * 20 + 18));
    }
  }

  @Test
  public void resolvesAnExistingDestinationWithoutARequest() throws Exception {
    // newFile creates an empty file, which already counts as an existing destination.
    String bmp = folder.newFile("done.bmp").getPath();
    assertEquals(bmp, fetch(serve("/frame", YUYV), "YUYV", bmp).value);
    assertEquals(List.of(), ranges);
  }

  @Test
  public void rejectsShortAndBlankFramesLeavingNoFile() throws Exception {
    String bmp = folder.getRoot() + "/bad.bmp";
    // Only 24 of the 32 bytes the frame needs.
    String shortFrame = serve("/short", Arrays.copyOf(YUYV, 24));
    // 32 bytes, all zero.
    String blankFrame = serve("/blank", new int[32]);

    for (String url : new String[] {shortFrame, blankFrame}) {
      // Both frames reject with the same message, and neither may leave the BMP file behind.
      assertEquals(url, "yuv data error", fetch(url, "YUYV", bmp).error.getMessage());
      assertFalse(new File(bmp).exists());
    }
  }
}
