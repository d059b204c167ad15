package com.mivevik.react.module.socket;

import com.mivevik.react.module.yuv.YuvDataKit;

public class SocketDataKit {
    /**
     * len must not exceed bytes.length; each byte becomes two uppercase digits.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        // Socket and YUV code share one hex format.
        return YuvDataKit.bytesToHex(bytes, len);
    }

    /**
     * Reads the 4 bytes at offset low byte first, so BC AB 00 00 becomes 0xABBC.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        // The masks stop a negative byte from filling the higher bits; a last byte of 0x80 or more
        // gives a negative int.
        return (bytes[offset] & 0xFF)
                | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }
}
