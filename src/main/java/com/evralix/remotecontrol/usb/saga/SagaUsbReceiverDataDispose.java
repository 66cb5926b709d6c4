/*
 * Turns raw SAGA USB bytes into packets and acts on them. disposeData picks a parser from the
 * header that GduDataQueue.findHead2 found: findImgData reads a 16-byte header whose checksum
 * covers that header, and findCMDData reads a 10-byte header whose checksum covers the payload.
 * Both pull the payload into a SagaImgData. disposeCmdData then switches on the command: version
 * text and sky-mode status go to listeners, link status goes into GlobalVariable fields, and
 * commands 133 and 135 feed an inner 1024-byte queue that rebuilds frames starting with 0x55 and
 * ending with 0xF0 for onGetGDUCMDDataListener. The queue passed to disposeData belongs to the
 * caller and is separate from that inner queue.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;
import com.evralix.util.logs.RonLog;

public class SagaUsbReceiverDataDispose implements BaseUsbReceiverDataDispose {
    /**
     * 图传数据用的数据队列存储容器缓冲区
     */
    private GduDataQueue gduDataQueue;
    /**
     * This one-byte pattern, 0x55, marks the start of a GDU frame inside the pass-through data.
     */
    private byte[] head = null;//GDU指令数据的帧头

    private OnGetCOMII_VersionListener onGetCOMII_versionListener;

    public void setOnGetCOMII_versionListener(OnGetCOMII_VersionListener onGetCOMII_versionListener) {
        this.onGetCOMII_versionListener = onGetCOMII_versionListener;
    }


    public SagaUsbReceiverDataDispose() {
        gduDataQueue = new GduDataQueue(1024);
        head = new byte[]{85};//85的ASCll码为U
    }

    public void disposeCmdData(SagaImgData sagaImgData) {
        switch (sagaImgData.sagaDataCMD) {
            case 0://返回COMII的版本信息
                // Decodes msgLength bytes with the platform default charset; findCMDData sizes
                // payLoad to exactly msgLength.
                String version = new String(sagaImgData.payLoad, 0, sagaImgData.msgLength);
                if (onGetCOMII_versionListener != null) {
                    onGetCOMII_versionListener.onGetCOMII_Version(version);
                }
                break;
            case 25://返回sky端模式 成功与否
                if (sagaImgData.payLoad == null || sagaImgData.payLoad.length < 1) {
                    break;
                }
                if(onGetSkyModelStatus!=null){
                    onGetSkyModelStatus.onGetSkyModelStatus(sagaImgData.payLoad[0]==0);
                }
                break;
            case 130://返回手地面端状态信息 arlink_dataValid,arlink_linkStatus,imgStatus,grd_signal_quality,sky_signal_quality,grd_a_mcs,grd_b_mcs,sky_a_mcs,sky_b_mcs
                if (sagaImgData.payLoad == null || sagaImgData.payLoad.length < 9) {
                    break;
                }
                // The three flags keep their signed byte values, while the quality and energy
                // values are masked to 0..255, so a byte of 0xC8 gives 200 rather than -56.
                GlobalVariable.arlink_dataValid = sagaImgData.payLoad[0];
                GlobalVariable.arlink_linkStatus = sagaImgData.payLoad[1];
                GlobalVariable.arlink_imgStatus = sagaImgData.payLoad[2];
                GlobalVariable.arlink_grdSignalQuality = sagaImgData.payLoad[3] & 0xFF;
                GlobalVariable.arlink_skySignalQuality = sagaImgData.payLoad[4] & 0xFF;
                GlobalVariable.arlink_grdAEnergy = sagaImgData.payLoad[5] & 0xFF;
                GlobalVariable.arlink_grdBEnergy = sagaImgData.payLoad[6] & 0xFF;
                GlobalVariable.arlink_skyAEnergy = sagaImgData.payLoad[7] & 0xFF;
                GlobalVariable.arlink_skyBEnergy = sagaImgData.payLoad[8] & 0xFF;
                break;
            case 133://透传的GDU指令数据，按帧头拆包
            case 135:
                // putData drops every buffered byte first if the payload would overflow the
                // 1024-byte queue.
                gduDataQueue.putData(sagaImgData.payLoad, sagaImgData.msgLength);
                // findHead moves headP to the next 0x55 or empties the queue, so each pass starts
                // at a possible frame.
                while (gduDataQueue.findHead(head)) {
                    // The byte after the header plus 4 gives the whole frame length. The byte is
                    // signed, so 0x10 gives 20 while 0x90 gives -108, which the range check
                    // rejects.
                    int dataLength = (this.gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 1) + 4);
                    if (dataLength < 6 || dataLength > gduDataQueue.getCacheDataSize()) {//数据帧不对
                        byte[] errRecData = new byte[]{//出错的数据帧
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 0),
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 1),
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 2),
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 3),
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 4),
                                gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 5)};
                        // Dropping only the 0x55 lets findHead search for the next header inside
                        // the rejected bytes.
                        gduDataQueue.pull2(1);
                        continue;
                    }
                    // A frame is taken once all its dataLength bytes are buffered.
                    if (gduDataQueue.getSize() >= dataLength) {
                        byte[] datas;
                        // A frame must end in 0xF0; otherwise this 0x55 was not a real header, and
                        // one byte is skipped.
                        byte endByte = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + (dataLength - 1));
                        if (endByte == (byte) 0xf0) {//为真时，则取出一段数据
                            datas = gduDataQueue.pull2(dataLength);
                            if (onGetGDUCMDDataListener != null) {
                                onGetGDUCMDDataListener.onGetGDUCMDData(datas, dataLength);
                            }
                        } else {
                            gduDataQueue.pull2(1);
                            continue;
                        }
                    } else {//等待下一帧数据来到
                        // Returning keeps the partial frame at headP, so bytes added by the next
                        // call complete it.
                        return;
                    }
                }
                break;

        }
    }

    /**
     * dataType is the findHead2 result for this same queue; FINDHEAD_No gives null.
     */
    public SagaImgData disposeData(GduDataQueue gduDataQueue, byte dataType) {
        if (dataType == gduDataQueue.FINDHEAD_2) {//图传
            return findImgData(gduDataQueue);
        } else if (dataType == gduDataQueue.FINDHEAD_1) {//非图传saga数据
            return findCMDData(gduDataQueue);
        }
        return null;
    }

    private SagaImgData findCMDData(GduDataQueue gduDataQueue) {
        // The 10-byte header has the command at +2, msgLength at +6 and the checksum at +8, each
        // little-endian, with the payload starting at +10.
        if (gduDataQueue.getSize() < 10) {
            System.out.println("长度不够:" + gduDataQueue.getSize());
            return null;
        }

        SagaImgData sagaImgData = new SagaImgData();
        sagaImgData.isImgData = false;
        sagaImgData.sagaDataCMD = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 2);
        sagaImgData.msgLength = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 6);
        sagaImgData.pckLength = sagaImgData.msgLength + 10;//指定应该有多少个字符来组合包
        // byte2short reads the field as signed, so a length field of 0x8000 or more comes out
        // negative and is rejected.
        if (sagaImgData.msgLength < 0 || sagaImgData.pckLength > gduDataQueue.getCacheDataSize()) {//不正确
            // Skips the 2 header bytes so that a later header search starts past this one.
            gduDataQueue.pull2(2);//移动数据节点
            return null;
        } else if (sagaImgData.pckLength > gduDataQueue.getSize()) {//数据长度不够
            // Nothing is consumed, so the header stays in place to be parsed again once more bytes
            // arrive.
            return null;
        }
        sagaImgData.checkNum = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 8);
        // The sum covers only the payload; checkSum wraps indices that run past the array end.
        short checksum = checkSum(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 10, sagaImgData.msgLength);
        if (checksum != sagaImgData.checkNum) {
            System.out.println("校验码不对:" + sagaImgData.checkNum + "," + checksum + ",");
            gduDataQueue.pull2(2);//移动数据节点
            return null;
        }

        // Discards the 10 header bytes and copies out the payload.
        sagaImgData.payLoad = gduDataQueue.pull(10, sagaImgData.msgLength);
        if (sagaImgData.payLoad == null) {
            return null;
        }
        return sagaImgData;
    }

    /**
     * Little-endian, low byte first: bytes 0x34 and 0x12 give 0x1234. Indices wrap by buf.length,
     * so a field split across the end of the circular buffer still reads correctly.
     */
    public short byte2short(byte[] buf, int index) {
        short sOutcome = 0;

        sOutcome |= ((buf[index % buf.length] & 0xFF) << 0);
        index++;
        sOutcome |= ((buf[index % buf.length] & 0xFF) << 8);
        return sOutcome;
    }

    private SagaImgData findImgData(GduDataQueue gduDataQueue) {
        if (gduDataQueue.getSize() < 16) {
            return null;
        }
        SagaImgData sagaImgData = new SagaImgData();
        // The 16-byte header holds msgLength at +12 and the checksum at +14, both little-endian
        // and unsigned, so msgLength ranges from 0 to 65535.
        sagaImgData.msgLength = (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 13) & 0xFF) << 8;
        sagaImgData.msgLength = sagaImgData.msgLength + (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 12) & 0xFF);
        sagaImgData.checkNum = (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 15) & 0xFF) << 8;
        sagaImgData.checkNum = sagaImgData.checkNum + (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 14) & 0xFF);
        // The image checksum covers the first 14 header bytes, not the payload.
        short checksum = checkSum(gduDataQueue.cacheData, gduDataQueue.getHeadP(), 14);

        sagaImgData.pckLength = sagaImgData.msgLength + 16;//指定应该有多少个字符来组合包
        // A packet longer than the whole queue could never be completed, so its first 4 bytes are
        // skipped.
        if (sagaImgData.pckLength < 0 || sagaImgData.pckLength > gduDataQueue.getCacheDataSize()) {//不正确
            gduDataQueue.pull2(4);//移动数据节点
            RonLog.LogE("find length of one package is Err:" + sagaImgData.msgLength);
            return null;
        } else if (sagaImgData.pckLength > gduDataQueue.getSize()) {//数据长度不够
            return null;
        }

        if (checksum != sagaImgData.checkNum) {
            System.out.print("图传数据的校验不对");
            gduDataQueue.pull2(4);
            return null;
        }
        sagaImgData.isImgData = true;
        sagaImgData.payLoad = gduDataQueue.pull(16, sagaImgData.msgLength);
        if (sagaImgData.payLoad == null) {
            return null;
        }
        return sagaImgData;
    }


    /**
     * @param data   原始数组
     * @param offset 开始的位置
     * @param sumLen 求和的长度
     * @return 和校验的数据内容
     */
    private short checkSum(byte[] data, int offset, int sumLen) {
        // A 16-bit sum of unsigned bytes returned as a short; for example, 0xFF and 0x02 give
        // 0x0101, and the mask keeps each running total within 16 bits.
        int sum = 0;
        for (int i = 0; i < sumLen; i++) {
            sum += data[(i + offset) % data.length] & 0xFF;
            sum = sum & 0xFFFF;
        }
        return (short) sum;
    }

    private BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener onGetGDUCMDDataListener;

    @Override
    public void setOnGetGDUCMDDataListener(BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener onGetGDUCMDDataListener) {
        this.onGetGDUCMDDataListener = onGetGDUCMDDataListener;
    }
    private OnGetSkyModelStatus onGetSkyModelStatus;

    public void setOnGetSkyModelStatusCb(OnGetSkyModelStatus onGetSkyModelStatusCb) {
        onGetSkyModelStatus=onGetSkyModelStatusCb;
    }
}
