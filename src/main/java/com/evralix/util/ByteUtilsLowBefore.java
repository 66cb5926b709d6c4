/*
 * Little-endian short conversions; the high byte isn't masked, so its sign carries through: {0x00,
 * 0xFF} reads as -256.
 */
package com.evralix.util;

/**
 * Little-endian (low byte first) conversions.
 */
public class ByteUtilsLowBefore {

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    public static byte[] short2byte(short v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }
}
