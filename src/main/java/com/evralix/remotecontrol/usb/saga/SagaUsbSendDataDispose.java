/*
 * Builds outgoing SAGA USB packets. Each public method picks a command ID and an optional payload.
 * createSagaUsbData2 then writes the 10-byte little-endian header, copies the payload, sums it
 * into a 16-bit checksum, and leaves zero padding up to a multiple of 4. The header offsets match
 * what SagaUsbReceiverDataDispose.findCMDData reads.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.remotecontrol.usb.BaseUsbSendDataDispose;

public class SagaUsbSendDataDispose implements BaseUsbSendDataDispose {
    /**
     * 数据转换
     * 将GDU数据封装为saga USB数据包
     *
     * @param usbData
     * @param dataLength
     * @return
     */
    @Override
    public byte[] gduData2ImgData(byte[] usbData, int dataLength) {
        short sagaDataID = 132;
        return createSagaUsbData(sagaDataID, usbData, dataLength);
    }

    public byte[] queryIMGStatus() {
        short sagaDataID = 130;

        return createSagaUsbData(sagaDataID, null, 0);
    }

    public byte[] queryUsbUserData() {
        short sagaDataID = 133;

        return createSagaUsbData(sagaDataID, null, 0);
    }

    public byte[] notifyRemoteReverse() {
        short sagaDataID = 111;
        byte[] payloadData = new byte[]{0};
        return createSagaUsbData(sagaDataID, payloadData, 1);
    }

    @Override
    public byte[] createSagaUsbData(short sagaDataID, byte[] payloadData, int dataLength) {
        // Every packet is sent as a single part, with a total count of 1 and frame number 0.
        return createSagaUsbData2(sagaDataID, (byte) 1, (byte) 0, payloadData, dataLength);
    }

    private byte[] createSagaUsbData2(short sagaDataID, byte sumNum, byte orderNum, byte[] payloadData, int dataLength) {
        int length = dataLength + 10;//总长度
        // Padding is 4 - length % 4, which is between 1 and 4 bytes: 15 becomes 16, and 12 also
        // becomes 16.
        length += 4 - (length % 4);//补齐为4的倍数
        byte[] usbData = new byte[length];

        //包头：帧头(2字节)、消息ID(2字节)、总分包数、帧号、负载长度(2字节)、校验和(2字节)
        usbData[0] = (byte) 0xFF;
        usbData[1] = 0x5A;
        usbData[2] = (byte) (sagaDataID & 0xff);
        usbData[3] = (byte) ((sagaDataID >> 8) & 0xFF);
        usbData[4] = sumNum;//总分包数
        usbData[5] = orderNum;//本组包的帧号
        usbData[6] = (byte) (dataLength & 0xFF);
        usbData[7] = (byte) ((dataLength >> 8) & 0xFF);
        int checkNum = 0;//校验码计算
        // An empty payload gets checksum 0, the same as a sum over zero bytes.
        if (payloadData == null || dataLength == 0) {
            usbData[8] = (byte) 0;
            usbData[9] = (byte) 0;
        } else {
            for (int i = 0; i < dataLength; i++) {
                checkNum += payloadData[i] & 0xFF;
                // dataLength must not exceed payloadData.length.
                usbData[10 + i] = payloadData[i];//拷贝数据
            }
            checkNum = checkNum & 0Xffff;////只需要最后16位 与0xffff与一下
            usbData[8] = (byte) (checkNum & 0xFF);
            usbData[9] = (byte) ((checkNum >> 8) & 0xFF);
        }

        return usbData;
    }

    public byte[] queryCOMIIVersion() {
        short sagaDataID = 0;

        return createSagaUsbData(sagaDataID, null, 0);
    }
    /**
     *
     * @param matchId 对频ID
     * @return
     */
    public byte[] sendfrequencyID2Remote(byte[] matchId) {
        short sagaDataID = 103;
        // matchId must be non-null, and its whole length is sent as the payload.
        return createSagaUsbData(sagaDataID, matchId, matchId.length);
    }

    public byte[] querySkyModelCurrentStatus() {
        short sagaDataID = 25;
        return createSagaUsbData(sagaDataID, null, 0);
    }
}
