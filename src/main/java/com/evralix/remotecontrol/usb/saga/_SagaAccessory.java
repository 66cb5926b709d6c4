/*
 * Drives a USB accessory link in which a background thread keeps queuing poll commands while
 * incoming bytes are buffered, split into frames and routed. methodOnSendData2USB starts the
 * polling thread, which runs while connAble is true, and destorySomeThing interrupts it and drops
 * the reference. parseUsbData appends each read to gduDataQueue, finds frames by the two header
 * patterns and has the receiver dispose decode them: image frames go to the local proxy socket,
 * the rest to command handling. Query methods build packets with the send dispose and queue them,
 * while file data is sent at once.
 */
package com.evralix.remotecontrol.usb.saga;

import android.content.Context;

import com.evralix.remotecontrol.usb.BaseAccessory;

public class _SagaAccessory extends BaseAccessory{

	/** 会话建立后开始定时发送获取USB用户数据的命令 */
	private Thread queryUsbDataThread;
	/** 间隔时间发送查询USBIMG数据命令 */
	private final int SPACE_QUERYIMGDATA = 20;
	/** 程序每20ms发送获取USB用户数据命令，并且会加计数  */
	private int sendCount;
	/** 按包头查找数据的接收队列 */
	private GduDataQueue gduDataQueue;
	
	/**
	 * Both dispose objects created here are cast back to their Saga types by the methods below, so
	 * replacing them with other types would throw ClassCastException; the frame queue is created
	 * with a size of 40960.
	 */
	public _SagaAccessory(Context context) {
		super(context);
		sendDataDispose = new SagaUsbSendDataDispose();
		receiverDataDispose = new SagaUsbReceiverDataDispose();
		head = new byte[]{-1,(byte) 0x5A};
		head2 = new byte[]{-1,-91,0x5A,-1};
		gduDataQueue = new GduDataQueue(40960);
	}

	@Override
	protected void methodOnSendData2USB() {
		// A new poller starts only when none is alive, so repeated calls do not stack threads.
		if (queryUsbDataThread == null || !queryUsbDataThread.isAlive()) {
			//每20ms发送一次查询命令
			queryUsbDataThread = new Thread(queryImgDataRun);
			queryUsbDataThread.start();
		}
	}

	@Override
	public synchronized void destorySomeThing() {
		// The interrupt only wakes the sleep, whose exception is caught; the loop itself ends when
		// connAble turns false, and clearing the reference lets the next send call start a fresh
		// thread.
		if (queryUsbDataThread != null && queryUsbDataThread.isAlive()) {
			queryUsbDataThread.interrupt();
			queryUsbDataThread = null;
		}
		super.destorySomeThing();
	}
	
	/**
	 * 20ms发送消息线程
	 */
	private Runnable queryImgDataRun = new Runnable() {
		
		@Override
		public void run() {
			// Both packets are built once and reused, so contains() matches the same array object
			// and this thread keeps at most one pending copy of each in sendQueue.
			byte[] data = ((SagaUsbSendDataDispose)sendDataDispose).queryUsbUserData();
			byte[] dataQueryStatus = ((SagaUsbSendDataDispose)sendDataDispose).queryIMGStatus();
			while(connAble){
				if (!sendQueue.contains(data)) {
					sendQueue.offer(data);
				}
				sendCount++;
				//超过50次发送一次状态查询
				if (sendCount > 50) {
					if (!sendQueue.contains(dataQueryStatus)) {
						sendQueue.offer(dataQueryStatus);
					}
					sendCount = 0;
				}
				//20ms
				try {
					Thread.sleep(SPACE_QUERYIMGDATA);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private byte findIndex = 0;
	private byte[] head,head2;
	@Override
	protected void parseUsbData(byte[] readAndroidAccessory, int len) {
		gduDataQueue.putData(readAndroidAccessory, len);
		// findHead2 is called again after each frame; a result of zero or less ends the loop until
		// the next read arrives.
		findIndex = gduDataQueue.findHead2(head, head2);
		while(findIndex > 0){
			SagaImgData imgData = ((SagaUsbReceiverDataDispose)receiverDataDispose).disposeData(gduDataQueue, findIndex);
			// A null result means the frame is not yet complete, so parsing stops and is retried
			// on the next call after more bytes are added.
			if (imgData == null) {
				System.out.println("发现长度不够0-0");
				break;
			}
			if (imgData.isImgData) {
				// Image payloads go straight to the proxy socket, with msgLength as the byte
				// count.
				localProxyServer.sendUsbData2Socket(imgData.payLoad,imgData.msgLength,true);
			}else{
				((SagaUsbReceiverDataDispose)receiverDataDispose).disposeCmdData(imgData);
			}
			findIndex = gduDataQueue.findHead2(head, head2);
		}
	}
	
	@Override
	public void getCOMII_Version(OnGetCOMII_VersionListener comiiVersionListener) {
		((SagaUsbReceiverDataDispose)receiverDataDispose).setOnGetCOMII_versionListener(comiiVersionListener);
		// The listener is registered before the query is queued, so a reply cannot come back
		// before it is set.
		byte[] data = ((SagaUsbSendDataDispose)sendDataDispose).queryCOMIIVersion();
		sendQueue.offer(data);
	}

	@Override
	public void sendfrequencyID2Remote(byte[] matchId) {
		byte[] data = ((SagaUsbSendDataDispose)sendDataDispose).sendfrequencyID2Remote(matchId);
		sendQueue.offer(data);
	}

	@Override
	public void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus) {	
		((SagaUsbReceiverDataDispose)receiverDataDispose).setOnGetSkyModelStatusCb(onGetSkyModelStatus);
		byte[] data = ((SagaUsbSendDataDispose)sendDataDispose).querySkyModelCurrentStatus();
		sendQueue.offer(data);
	}

	@Override
	public void notifyRemoteReverse(boolean isReverse) {
		byte[] data = ((SagaUsbSendDataDispose)sendDataDispose).notifyRemoteReverse();
		sendQueue.offer(data);
	}

	@Override
	public boolean sendFileDataByUsb(byte[] sends,int len) {
		// Unlike the queries, file data skips sendQueue and goes out immediately through
		// quickSendData2USB, wrapped with message ID 144.
		byte[] data = sendDataDispose.createSagaUsbData((short) 144, sends, len);
		return quickSendData2USB(data,data.length);
	}

	@Override
	public boolean sendFileDataByUsb2(byte[] sends, int len) {
		byte[] data = sendDataDispose.gduData2ImgData(sends, len);
		return quickSendData2USB(data, data.length);
	}

}
