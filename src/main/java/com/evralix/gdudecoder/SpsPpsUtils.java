package com.evralix.gdudecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The decoder's start settings for the aircraft's video index (GlobalVariable.ppsspsIndex): its
 * size, and an H.264 baseline SPS and PPS for that size, each with its start code. Index 2 is
 * 1920x1080, 3 is 640x480, any other (1, 101, or -1 before the aircraft told it) 1280x720.
 */
public class SpsPpsUtils {

    public int getVideoW(byte index) {
        return index == 2 ? 1920 : index == 3 ? 640 : 1280;
    }

    public int getVideoH(byte index) {
        return index == 2 ? 1080 : index == 3 ? 480 : 720;
    }

    /** get(0) is the SPS, get(1) the PPS. */
    public List<byte[]> getSpsAndPPS(byte index) {
        int w = getVideoW(index), h = getVideoH(index);
        int mbW = (w + 15) / 16, mbH = (h + 15) / 16;
        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xC0).u(8, index == 2 ? 40 : 31); // baseline, constrained, level
        sps.ue(0).ue(0).ue(2).ue(1).u(1, 0);                // sps id, log2 max frame num - 4, poc type 2, 1 ref, no gaps
        sps.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);       // size in macroblocks, frame only, direct 8x8
        int cropBottom = (mbH * 16 - h) / 2;
        if (cropBottom > 0)
            sps.u(1, 1).ue(0).ue(0).ue(0).ue(cropBottom);
        else
            sps.u(1, 0);
        sps.u(1, 0);                                        // no VUI
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        List<byte[]> list = new ArrayList<>();
        list.add(sps.unit(0x67));
        list.add(pps.unit(0x68));
        return list;
    }

    /** An RBSP bit writer. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1, len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        /** Start code, NAL header, the bits with their stop bit, emulation prevention. */
        byte[] unit(int header) {
            u(1, 1);
            while (count != 0)
                u(1, 0);
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
