package com.evralix.util;

/**
 * Byte conversions for frame contents. The drone sends its values low byte first;
 * byte2shortHighBefore is the one big-endian read.
 */
public class DataUtil {

    public static short byte2shortLowBefore(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    public static short byte2shortHighBefore(byte[] b, int off) {
        return (short) ((b[off + 1] & 0xFF) | (b[off] << 8));
    }

    public static short byte2short(byte[] b, int off) {
        return byte2shortLowBefore(b, off);
    }

    public static int byte2IntLowBefore(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    public static int byte2Int(byte[] b, int off) {
        return byte2IntLowBefore(b, off);
    }

    public static float byte2float(byte[] b, int off) {
        return Float.intBitsToFloat(byte2IntLowBefore(b, off));
    }

    public static long byteToLong(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }

    /** The eight bits of b, lowest first. */
    public static byte[] getBit(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++)
            bits[i] = (byte) ((b >> i) & 1);
        return bits;
    }
}
