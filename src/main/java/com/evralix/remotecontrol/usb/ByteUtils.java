/*
 * Converts ints and shorts to and from big-endian byte arrays; reads mask each byte with 0xFF so
 * its sign bit doesn't spread, and writes keep the low eight bits of each shift, e.g. 0x1234 gives
 * {0x12, 0x34}.
 */
package com.evralix.remotecontrol.usb;

/**
 * Big-endian (high byte first) conversions, the o2_plus RC's byte order.
 */
public class ByteUtils {

    public static int byte2Int(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    public static byte[] short2byte(short v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] int2byte(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
