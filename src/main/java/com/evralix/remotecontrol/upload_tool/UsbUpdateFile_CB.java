package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.Update_Status;

/**
 * Reports of an upload; sendData2Usb hands each frame to the RC.
 */
public interface UsbUpdateFile_CB {
    void update_startRc(Update_Status status);

    void sendData2Usb(byte[] data, int len);

    void update_start();

    void update_progress(float progress);

    void update_end(Update_Status status);

    void update_err(Update_Status status);
}
