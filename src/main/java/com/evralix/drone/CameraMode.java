package com.evralix.drone;

public enum CameraMode {
    PICTURE,
    VIDEO
}
