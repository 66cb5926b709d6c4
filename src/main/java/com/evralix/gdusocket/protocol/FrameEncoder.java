package com.evralix.gdusocket.protocol;

import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.XOR;

/**
 * Writes a GduFrame in its wire order and reads one back.
 */
public class FrameEncoder {

    public static final byte HEAD = 0x55;
    public static final byte TAIL = (byte) 0xF0;
    /** The RC parsers read one signed length byte: n <= 127, so a frame is at most 131 bytes. */
    public static final int MAX_FRAME = 131;

    public static byte[] encode(GduFrame frame) {
        int total = frame.getFrameLenght();
        byte[] data = new byte[total];
        int i = 0;
        data[i++] = HEAD;
        data[i++] = frame.frame_length;
        data[i++] = frame.frame_Serial;
        data[i++] = frame.frame_To;
        data[i++] = frame.frame_CMD;
        if (frame.frame_CMD == (byte) 0xFE) {
            data[i++] = (byte) frame.frame_CMD_2;
            data[i++] = (byte) (frame.frame_CMD_2 >> 8);
        }
        if (frame.frame_content != null) {
            System.arraycopy(frame.frame_content, 0, data, i, frame.frame_content.length);
            i += frame.frame_content.length;
        }
        data[i++] = frame.frame_CheckCode;
        data[i] = TAIL;
        return data;
    }

    /**
     * Returns the frame held in data[off, off + len), or null when the head, length, tail or
     * check byte is wrong.
     */
    public static GduFrame decode(byte[] data, int off, int len) {
        if (len < 7 || data[off] != HEAD || data[off + len - 1] != TAIL || (data[off + 1] & 0xFF) + 4 != len)
            return null;
        byte[] whole = new byte[len];
        System.arraycopy(data, off, whole, 0, len);
        if (XOR.xorCmd(whole) != 0)
            return null;
        GduFrame frame = new GduFrame();
        frame.frame_length = whole[1];
        frame.frame_Serial = whole[2];
        frame.frame_To = whole[3];
        frame.frame_CMD = whole[4];
        int i = 5;
        if (frame.frame_CMD == (byte) 0xFE) {
            if (len < 9)
                return null;
            frame.frame_CMD_2 = (short) ((whole[5] & 0xFF) | (whole[6] << 8));
            i = 7;
        }
        frame.frame_content = new byte[len - 2 - i];
        System.arraycopy(whole, i, frame.frame_content, 0, frame.frame_content.length);
        frame.frame_CheckCode = whole[len - 2];
        return frame;
    }
}
