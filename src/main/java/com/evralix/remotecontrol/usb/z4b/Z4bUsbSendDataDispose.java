/*
 * Builds outgoing packets in the 8-byte header layout that Z4bAccessory parses, using the command
 * ports fixed at construction.
 */
package com.evralix.remotecontrol.usb.z4b;

import com.evralix.remotecontrol.usb.BaseUsbSendDataDispose;

public class Z4bUsbSendDataDispose implements BaseUsbSendDataDispose{

	//目标端口
	private short destPort_CMD;
	//本地端口
	private short localPort_CMD;
	
	public Z4bUsbSendDataDispose(short destPort_CMD, short localPort_CMD) {
		this.destPort_CMD = destPort_CMD;
		this.localPort_CMD = localPort_CMD;
	}

	@Override
	public byte[] createSagaUsbData(short msgID, byte[] sends, int len) {
		return new byte[0];
	}
	
	@Override
	public byte[] gduData2ImgData(byte[] sends,int len) {
		// The local port is passed as source and the remote one as destination, the order
		// getUdpBytes expects.
		return getUdpBytes(sends, localPort_CMD, destPort_CMD, len);
	}

	/**
	 * 组装UDP头数据，固定1032字节
	 * @param sends
	 * @param PORT_source
	 * @param PORT_destcination
	 * @param payLoadLen 超过1024时返回null
	 * @return
	 */
	public byte[] getUdpBytes(byte[] sends,int PORT_source,int PORT_destcination,int payLoadLen){
		if(payLoadLen > 1024){
			return null;
		}
		// FLAG(1) TYPE(1) PORT_source(2) PORT_destcination(2) LEN(2) DATA
		byte[] buffer = new byte[1032];
		buffer[0] = 1;//FLAG
		buffer[1] = 3;
		// Ports and length are written low byte first: port 7088 is 0x1BB0, giving 0xB0 then 0x1B,
		// and a 300-byte payload gives 0x2C then 0x01.
		buffer[2] = (byte) (PORT_source & 0xFF);
		buffer[3] = (byte) ( (PORT_source>>>8)& 0xFF);
		buffer[4] = (byte) (PORT_destcination & 0xFF);
		buffer[5] = (byte) ( (PORT_destcination>>>8)& 0xFF);
		buffer[6] = (byte) (payLoadLen & 0xFF);
		buffer[7] = (byte) ( (payLoadLen>>>8)& 0xFF);
		System.arraycopy(sends, 0, buffer, 8, payLoadLen);
		return buffer;
	}
}
