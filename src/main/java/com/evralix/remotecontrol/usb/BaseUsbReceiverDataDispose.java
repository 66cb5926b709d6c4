/*
 * Contract for the USB receive handler, which forwards decoded GDU protocol data to a listener set
 * by the read thread.
 */
package com.evralix.remotecontrol.usb;

public interface BaseUsbReceiverDataDispose {

    public interface OnGetGDUCMDDataListener {
        /**
         * gdu协议数据
         * @param gduData
         * @param length
         */
        public void onGetGDUCMDData(byte[] gduData, int length);
    }

    public void setOnGetGDUCMDDataListener(OnGetGDUCMDDataListener onGetGDUCMDDataListener) ;
}
