package com.evralix.util;

/**
 * The check byte of a frame: the XOR of every byte given. Taken over a frame whose check byte is
 * still 0 it gives that check byte; over a whole checked frame it gives 0.
 */
public class XOR {

    public static byte xorCmd(byte[] data) {
        byte x = 0;
        for (byte b : data)
            x ^= b;
        return x;
    }
}
