/*
 * Converts packed (YUYV) or semi-planar (NV16) 4:2:2 YUV frames into rows of 24-bit pixels, then
 * wraps those rows in an uncompressed BMP image. Each converter caches one row's Y, U and V values
 * per pixel in a scratch array. It converts them through the yuvTo* helpers and clamps the results
 * with revise. Bytes are stored in B, G, R order so rgbToBmp can write each row straight out. A
 * random-sampling check flags frames that look all-zero, and a hex formatter is also provided.
 */
package com.mivevik.react.module.yuv;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class YuvDataKit {
  /**
   * Shared by every call to isYuvDataError, so the sampled positions differ from call to call.
   */
  private static Random random = new Random();

  /**
   * Writes two upper-case hex digits for each of the first len bytes, padding single digits with a
   * leading zero, so 0x0A becomes "0A" rather than "A"; len must not exceed bytes.length.
   */
  public static String bytesToHex(byte[] bytes, int len) {
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < len; i++) {
      String hex = Integer.toHexString(bytes[i] & 0xFF);
      if (hex.length() == 1) {
        stringBuilder.append('0');
      }
      stringBuilder.append(hex.toUpperCase());
    }
    return stringBuilder.toString();
  }

  /**
   * Samples check random positions, which may repeat, and reports an error only when every sampled
   * byte is zero; a check of 0 always counts as an error, and a mostly-zero frame with one nonzero
   * sample passes.
   */
  public static boolean isYuvDataError(byte[] yuvData, int check) {
    int count = 0;
    for (int i = 0; i < check; i++) {
      if (yuvData[random.nextInt(yuvData.length)] == 0) {
        count++;
      }
    }
    return check == 0 || count == check;
  }

  public static byte[][] yuv422YUYV_to_RGB(byte[] data, int width, int height) {
    // Three bytes per pixel; temp holds one row's Y, U and V values, indexed by pixel.
    byte[][] rgb = new byte[height][width * 3];
    byte[][] temp = new byte[3][width];
    for (int y = 0; y < height; y++) {
      // cache yuv
      for (int i = 0; i < width / 2; i++) {
        // Each 4-byte group Y0 U Y1 V covers two pixels that share U and V, and row y starts at
        // byte y*width*2; an odd width leaves the last temp entry holding data from earlier rows.
        temp[0][i * 2 + 0] = data[(y * width * 2 + i * 4) + 0];
        temp[1][i * 2 + 0] = data[(y * width * 2 + i * 4) + 1];
        temp[2][i * 2 + 0] = data[(y * width * 2 + i * 4) + 3];
        // offset 2
        temp[0][i * 2 + 1] = data[(y * width * 2 + i * 4) + 2];
        temp[1][i * 2 + 1] = data[(y * width * 2 + i * 4) + 1];
        temp[2][i * 2 + 1] = data[(y * width * 2 + i * 4) + 3];
      }
      for (int x = 0; x < width; x++) {
        int _r = yuvToR(temp[0][x], temp[1][x], temp[2][x]);
        int _g = yuvToG(temp[0][x], temp[1][x], temp[2][x]);
        int _b = yuvToB(temp[0][x], temp[1][x], temp[2][x]);
        // Blue goes at offset 0 and red at offset 2, the B, G, R order that BMP pixel rows use.
        rgb[y][3 * x + 2] = revise(_r);
        rgb[y][3 * x + 1] = revise(_g);
        rgb[y][3 * x + 0] = revise(_b);
      }
    }
    return rgb;
  }

  public static byte[][] yuv422NV16_to_RGB(byte[] data, int width, int height) {
    byte[][] rgb = new byte[height][width * 3];
    byte[][] temp = new byte[3][width];
    // The Y plane holds width*height bytes and is followed by an interleaved U V plane of the same
    // size; the offsets keep running across rows rather than being recomputed.
    int y_offset = 0, u_offset = width * height, v_offset = u_offset + 1;
    for (int y = 0; y < height; y++) {
      // cache yuv
      for (int i = 0; i < width / 2; i++) {
        // One U V pair serves each two luma bytes, so all three offsets advance by 2 per pixel
        // pair.
        temp[0][i * 2] = data[y_offset];
        temp[1][i * 2] = data[u_offset];
        temp[2][i * 2] = data[v_offset];
        temp[0][i * 2 + 1] = data[y_offset + 1];
        temp[1][i * 2 + 1] = data[u_offset];
        temp[2][i * 2 + 1] = data[v_offset];
        y_offset += 2;
        u_offset += 2;
        v_offset += 2;
      }
      for (int x = 0; x < width; x++) {
        int _r = yuvToR(temp[0][x], temp[1][x], temp[2][x]);
        int _g = yuvToG(temp[0][x], temp[1][x], temp[2][x]);
        int _b = yuvToB(temp[0][x], temp[1][x], temp[2][x]);
        rgb[y][3 * x + 2] = revise(_r);
        rgb[y][3 * x + 1] = revise(_g);
        rgb[y][3 * x + 0] = revise(_b);
      }
    }
    return rgb;
  }

  public static byte[] rgbToBmp(byte[][] data, int width, int height) throws Exception {
    // Each row is padded to a multiple of 4 bytes, as BMP requires.
    int rowSize = (width * 3 + 3) / 4 * 4;
    int rgbSize = rowSize * height;
    // For example, width 5 gives 15 bytes rounded up to 16, so each row gets 1 padding byte.
    byte[] padding = new byte[rowSize - width * 3];
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // A 14-byte file header ("BM", file size, reserved, pixel data offset 54) is followed by a
    // 40-byte info header: width, height, 1 plane, 24 bits per pixel, no compression, image size,
    // then zeros for the resolution and palette fields.
    outputStream.write(new byte[] { 0x42, 0x4D });
    outputStream.write(intToDWord(54 + rgbSize));
    outputStream.write(intToDWord(0));
    outputStream.write(intToDWord(54));
    outputStream.write(intToDWord(40));
    outputStream.write(intToDWord(width));
    // A positive height means rows are stored bottom-up, which is why the loop below runs from the
    // last row to the first.
    outputStream.write(intToDWord(height));
    outputStream.write(intToWord(1));
    outputStream.write(intToWord(24));
    outputStream.write(intToDWord(0));
    outputStream.write(intToDWord(rgbSize));
    outputStream.write(intToDWord(0));
    outputStream.write(intToDWord(0));
    outputStream.write(intToDWord(0));
    outputStream.write(intToDWord(0));
    for (int y = height - 1; y >= 0; y--) {
      outputStream.write(data[y]);
      outputStream.write(padding);
    }
    return outputStream.toByteArray();
  }

  private static int yuvToR(int y, int u, int v) {
    // Java bytes are signed, so this maps negative values back to 128..255; for example, byte -1
    // gives 127 | 0x80 = 255.
    if (y < 0) y = (y & 0x7f) | 0x80;
    if (u < 0) u = (u & 0x7f) | 0x80;
    if (v < 0) v = (v & 0x7f) | 0x80;
    // Uses video-range input, with Y offset by 16 and chroma centred at 128; for example, Y 235
    // and V 128 give round(219*1.164) = 255.
    return Math.round((y - 16) * 1.164f + (v - 128) * 1.596f);
  }

  private static int yuvToG(int y, int u, int v) {
    if (y < 0) y = (y & 0x7f) | 0x80;
    if (u < 0) u = (u & 0x7f) | 0x80;
    if (v < 0) v = (v & 0x7f) | 0x80;
    return Math.round(((y - 16) * 1.164f - (v - 128) * 0.813f) - (u - 128) * 0.393f);
  }

  private static int yuvToB(int y, int u, int v) {
    if (y < 0) y = (y & 0x7f) | 0x80;
    if (u < 0) u = (u & 0x7f) | 0x80;
    if (v < 0) v = (v & 0x7f) | 0x80;
    return Math.round((y - 16) * 1.164f + (u - 128) * 2.018f);
  }

  /**
   * Encodes the value as 4 little-endian bytes, least significant first, as the BMP header fields
   * require; for example, 54 becomes 36 00 00 00.
   */
  private static byte[] intToDWord(int number) {
    return new byte[] {
        (byte) (number >> 0 & 0xFF),
        (byte) (number >> 8 & 0xFF),
        (byte) (number >> 16 & 0xFF),
        (byte) (number >> 24 & 0xFF),
    };
  }

  private static byte[] intToWord(int number) {
    return new byte[] {
        (byte) (number >> 0 & 0xFF),
        (byte) (number >> 8 & 0xFF),
    };
  }

  /**
   * Clamps to 0..255; values from 128 to 255 cast to negative bytes but keep the same bit pattern,
   * so 200 is stored as 0xC8.
   */
  private static byte revise(int v) {
    if (v > 255) {
      return (byte) 0xFF;
    } else if (v < 0) {
      return 0;
    } else {
      return (byte) v;
    }
  }
}
