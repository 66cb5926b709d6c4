/*
 * Passes command payloads from the Z4b accessory to the single listener set through
 * setOnGetGDUCMDDataListener; payloads arriving while no listener is set are discarded.
 */
package com.evralix.remotecontrol.usb.z4b;

import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;

public class Z4bUsbReceiverDataDispose implements BaseUsbReceiverDataDispose{

	//指令数据监听
	private OnGetGDUCMDDataListener onGetGDUCMDDataListener;
	
	@Override
	public void setOnGetGDUCMDDataListener(
			OnGetGDUCMDDataListener onGetGDUCMDDataListener) {
		this.onGetGDUCMDDataListener = onGetGDUCMDDataListener;
	}


	public void disposeCmdData(byte[] gduCmdData, int len) {
		if(onGetGDUCMDDataListener != null){
			onGetGDUCMDDataListener.onGetGDUCMDData(gduCmdData, len);
		}
	}
}
