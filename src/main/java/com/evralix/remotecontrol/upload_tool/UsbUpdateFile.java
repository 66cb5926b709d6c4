package com.evralix.remotecontrol.upload_tool;

/**
 * Uploads a file to the aircraft through the RC.
 */
public interface UsbUpdateFile {
    void setUsbUpdateFileCb(UsbUpdateFile_CB usbUpdateFileCb);

    /** The aircraft's ack: its status, then the serial it acks. */
    void setSomeStatus(byte... status);

    boolean sendData(byte[] data, int offset, int length);

    byte[] receiveData();

    boolean startUpdate(String path, String md5, boolean isJson);

    void stopUpdate();
}
