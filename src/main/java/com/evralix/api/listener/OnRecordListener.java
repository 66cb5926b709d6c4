package com.evralix.api.listener;

public interface OnRecordListener {
    void onRecordStart(String name);

    void onRecording(short seconds);

    void onRecordEnd(String name);

    void onRecordError(int code);
}
