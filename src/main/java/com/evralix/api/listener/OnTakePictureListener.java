package com.evralix.api.listener;

public interface OnTakePictureListener {
    void onTakePictureSucceed(String name);

    void onTakePictureFailed(int code);

    String getPictureName();
}
