package com.evralix.api.listener;

public interface OnGetH264CallBack {
    void onGetH264(byte[] data, int size);

    void onGetSpsPps(byte[] sps, byte[] pps);
}
