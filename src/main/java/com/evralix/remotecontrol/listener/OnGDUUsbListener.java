package com.evralix.remotecontrol.listener;

/**
 * An RC engine's USB link opened or closed.
 */
public interface OnGDUUsbListener {
    void openUsbModel();

    void closeUsbModel();
}
