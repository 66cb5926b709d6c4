/*
 * Receives the result of SAGA command 25, which is true when its first payload byte is 0.
 */
package com.evralix.remotecontrol.usb.saga;

public interface OnGetSkyModelStatus {
    /**
     * @param skyModelStatus 返回的状态字节为0时为true
     */
    void onGetSkyModelStatus(boolean skyModelStatus);
}
