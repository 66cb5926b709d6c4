package com.evralix.gdudecoder;

public interface OnDecoderListener {
    void onH264Got(byte[] h264Data, int dataSize);

    void onSpsPpsGot(byte[] sps, byte[] pps);
}
