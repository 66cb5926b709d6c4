/*
 * Bridges a USB accessory link that carries UDP-style packets, each an 8-byte header of flag,
 * type, source port, destination port and length followed by the payload. parseUsbData drops short
 * or flagless packets, checks the stated length against the bytes read, and sends payloads
 * addressed to the image port to the local proxy socket while all others go to the command
 * receiver. Outgoing data is wrapped by Z4bUsbSendDataDispose into the same layout; the query
 * methods inherited from the base class are empty here and sendFileDataByUsb only returns false.
 */
package com.evralix.remotecontrol.usb.z4b;

import android.content.Context;

import com.evralix.remotecontrol.usb.BaseAccessory;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.remotecontrol.usb.saga.OnGetSkyModelStatus;
import com.evralix.util.ByteUtilsLowBefore;

public class Z4bAccessory extends BaseAccessory{

	//图传端口
	private short IMGPORT_Local = 7078;
	//本地端口
	private short DATAPORT_Local = 7088;
	
	private Z4bUsbSendDataDispose z4bUsbSendDataDispose;
	
	private Z4bUsbReceiverDataDispose z4bUsbReceiverDataDispose;
	
	public Z4bAccessory(Context context,short ImgPort,short dataPort_Local) {
		super(context);
		this.IMGPORT_Local = ImgPort;
		this.DATAPORT_Local = dataPort_Local;
		receiverDataDispose = z4bUsbReceiverDataDispose = new Z4bUsbReceiverDataDispose();
		// The send dispose always gets 7088 as its destination port, while the caller's data port
		// becomes its local source port.
		sendDataDispose = z4bUsbSendDataDispose = new Z4bUsbSendDataDispose((short) 7088, dataPort_Local);
	}

	@Override
	protected void methodOnSendData2USB() {}

	@Override
	protected void parseUsbData(byte[] readAndroidAccessory, int len) {
		//UDP
		int available = Math.min(len, readAndroidAccessory.length);
		// Eight bytes is the header alone, so anything shorter cannot be parsed and is dropped;
		// taking the minimum with the array length keeps a too-large len from reading past the
		// buffer.
		if (available < 8) {
			return;
		}
		if(readAndroidAccessory[0] != 0){
			//FLAG(1) , TYPE(1) , PORT_source(2) , PORT_destcination(2) , LEN(2) , DATA
			short destPort = ByteUtilsLowBefore.byte2short(readAndroidAccessory, 4);
			int port_source = ByteUtilsLowBefore.byte2short(readAndroidAccessory, 2);
			short udpLen = ByteUtilsLowBefore.byte2short(readAndroidAccessory, 6);
			// The payload must fit in what was read: with 20 bytes available, udpLen may be at
			// most 12, and a negative value read into the short is rejected too.
			if (udpLen < 0 || udpLen > available - 8) {
				return;
			}
			byte[] buffer = new byte[udpLen];
			System.arraycopy(readAndroidAccessory, 8, buffer, 0, udpLen);
			if (destPort == IMGPORT_Local) {
				localProxyServer.sendUsbData2Socket(buffer, buffer.length, true);
			}else{
				z4bUsbReceiverDataDispose.disposeCmdData(buffer, buffer.length);
			}
		}
	}
	
	@Override
	public void getCOMII_Version(OnGetCOMII_VersionListener comiiVersionListener) {}

	@Override
	public void sendfrequencyID2Remote(byte[] matchId) {}

	@Override
	public void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus) {}

	@Override
	public void notifyRemoteReverse(boolean isReverse) {}

	@Override
	public boolean sendFileDataByUsb(byte[] sends, int len) {
		return false;
	}

	@Override
	public boolean sendFileDataByUsb2(byte[] sends, int len) {
		// The packet uses 7088 as both ports, and the method reports false whatever the send did.
		byte[] bytes = z4bUsbSendDataDispose.getUdpBytes(sends, 7088, 7088, len);
		sendData2Usb(bytes);
		return false;
	}

}
