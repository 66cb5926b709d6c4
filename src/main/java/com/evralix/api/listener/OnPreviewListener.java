package com.evralix.api.listener;

public interface OnPreviewListener {
    void onStartPreviewSucceed();

    void onStartPreviewFailed(int code);

    void onStopPreviewSucceed();

    void onStopPreviewFailed(int code);
}
