package com.evralix.gdusocketmodel;

/**
 * One v1 frame. On the wire (FrameEncoder): 0x55, n (= total length - 4), serial, to, cmd,
 * [cmd2 low, high when cmd is 0xFE], content, XOR check byte, 0xF0.
 */
public class GduFrame {

    public byte frame_Serial;
    public byte frame_To;
    public byte frame_CMD;
    public short frame_CMD_2;
    public byte[] frame_content;
    public byte frame_CheckCode;
    /** The length byte n: total length - 4. */
    public byte frame_length;
    public boolean isUpdate;

    /**
     * Computes and stores the length byte from the content.
     */
    public int getFrameLenght() {
        int total = 7 + (frame_CMD == (byte) 0xFE ? 2 : 0) + (frame_content == null ? 0 : frame_content.length);
        frame_length = (byte) (total - 4);
        return total;
    }
}
