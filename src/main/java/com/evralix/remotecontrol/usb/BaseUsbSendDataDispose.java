package com.evralix.remotecontrol.usb;

/**
 * Converts GDU/socket data into USB frames and into image-transfer frames.
 */
public interface BaseUsbSendDataDispose {
    /**
     * 将数据包装成usb发送格式
     * @param commtype
     * @param socketData
     * @param length
     * @return
     */
    public byte[] createSagaUsbData(short commtype,byte socketData[],int length);

    /**
     * 将gdu数据转换为图传格式
     * @return
     */
    public byte[] gduData2ImgData(byte socketData[],int length);
}
