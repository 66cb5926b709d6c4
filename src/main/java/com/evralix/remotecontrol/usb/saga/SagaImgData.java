/*
 * Holds one parsed SAGA packet. Image packets fill pckLength, msgLength and checkNum; command
 * packets also fill sagaDataCMD. payLoad holds the msgLength payload bytes copied out of the
 * queue.
 */
package com.evralix.remotecontrol.usb.saga;

public class SagaImgData {
    /**
     * 这几个是图传数据的数据
     */
    public int pckLength, msgLength, checkNum;
    public boolean isImgData;
    /**
     * 这几个数据是acc数据的
     */
    public short sagaDataCMD;//这个是数据包命令
    public byte[] payLoad;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("pckLength:");
        sb.append(pckLength).append(";checkNum:").append(checkNum).append(";isImg:" + isImgData)
                .append(";sagaDataCMD:").append(sagaDataCMD).append(";msgLength:").append(msgLength);
        if (payLoad != null && payLoad.length > 0) {
            sb.append("payLoadData:" + payLoad[0]);
        }
        return sb.toString();
    }
}
