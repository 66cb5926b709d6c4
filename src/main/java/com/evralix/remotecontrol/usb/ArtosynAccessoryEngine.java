/*
 * Bridges an Android USB accessory to local UDP sockets and builds the outgoing command packets.
 * connectAccessory takes the first accessory and gets permission if needed, then starts a writer
 * thread that opens the descriptor, sends whatever sendQueue holds, and starts a reader thread and
 * a parser thread. The reader fills the ring buffer streamBuffer. The parser takes 2048-byte
 * chunks from it, finds framed packets and routes them: stream payloads go to the image UDP port,
 * and control packets go to dealRevData, which updates GlobalVariable status fields or sends
 * 0x55…0xF0 frames to the data UDP port. Every worker loop runs only while UsbStatus is
 * USB_CONNECTED, and closeAccessory clears that flag before it tears down timers, streams and
 * threads.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evralix.config.UavStaticVar;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.util.logs.RonLog2File;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ArtosynAccessoryEngine {

	private static final String TAG = "ArtosynAccessoryEngine";
	private Context mContext = null;
	private UsbManager mUsbManager;
	/**
	 * Non-blocking channel that carries stream payloads to GlobalVariable.UDP_SOCKET_IMG_PORT on
	 * the local host. The constructor opens it on a background thread, so it can be null for a
	 * short time after construction.
	 */
	private java.nio.channels.DatagramChannel mDatagramChannel; // 创建通道
	/**
	 * Non-blocking channel that carries complete 0x55…0xF0 frames from analyze to
	 * GlobalVariable.UDP_SOCKET_PORT on the local host.
	 */
	private java.nio.channels.DatagramChannel mDatagramChannel_data; // 创建通道
	private FileOutputStream out = null;
	/**
	 * True while a permission dialog is pending, so repeated connectAccessory calls do not
	 * register the receiver a second time. mPermissionReceiver clears it.
	 */
	private boolean requestPermissioning = false;
	private Thread readUsbThread;
	private Thread writeUsbThread;
	private Thread analyseRxDataThread;
	private HostLocalProxy localProxy;
	public UsbAccessory mAccessory = null;
	/**
	 * Unbounded outgoing queue that only the writer thread drains. Every send path uses it except
	 * updateFileData2Usb, which writes to the stream directly.
	 */
	private BlockingQueue<byte[]> sendQueue;
	/**
	 * Drained by analyseRxDataRunnable, which passes each array to analyze.
	 */
	private BlockingQueue<byte[]> dataTransQueue;
	private ParcelFileDescriptor mParcelFileDescriptor;
	private FileDescriptor mFileDescriptor;
	private FileInputStream mInputStream = null;
	private FileOutputStream mOutputStream;
	private boolean isInputOpen = false;
	private boolean isOutputOpen = false;
	private OnGDUUsbListener mOnUsbListener;
	private static final String ACTION_USB_PERMISSION = "com.evralix.device.USB_PERMISSION";

	/**
	 * Values of ArlinkRxFiFoHeader.ArlinkPacketType, chosen from which header prefix matched.
	 */
	private static final int ARLINK_CTRL_DATA = 0;
	private static final int ARLINK_STREAM_DATA = 1;
	/**
	 * States of the header state machine in arlinkProtocolFindHeader.
	 */
	private static final int ArlinkRxProtocolHEADER = 0;
	private static final int ArlinkRxProtocolDataLen = 1;
	private static final int ArlinkRxProtocolCheckSum = 2;
	private static final int ArlinkRxProtocolDataBuffer = 3;
	/**
	 * Header byte counts at which the 16-bit little-endian length (LEN_POS) and checksum
	 * (CHECKSUM_POS) are complete: 8 and 10 for control headers, 14 and 16 for stream headers.
	 */
	private static final int ARLINK_STREAM_LEN_POS = 14;
	private static final int ARLINK_CTRL_LEN_POS = 8;
	private static final int ARLINK_STREAM_CHECKSUM_POS = 16;
	private static final int ARLINK_CTRL_CHECKSUM_POS = 10;
	/**
	 * Largest payload length arlinkRxPacketDataAnalyze accepts; longer packets are dropped.
	 */
	private static final int ARLINK_USR_DATA_MAX_LEN = 1024*16;
	private byte[] headerCtrlData = { (byte) 0xff, 0x5a };	// 阿波罗认为是控制指令，一般为相应的信息
	private byte[] headerStream = { (byte) 0xff, (byte) 0xa5, 0x5a, (byte) 0xff }; // 阿波罗定义的图传数据流头
	ArlinkRxFiFo arlinkRxFiFo = new ArlinkRxFiFo();
	RxDataFiFo rxDataFiFo = new RxDataFiFo();

	/**
	 * Every worker loop and every send method checks this flag. writeUsbRunnable sets it to
	 * connected and closeAccessory sets it to disconnected.
	 */
	private int USB_CONNECTED = 0x00;
	private int USB_DISCONNECT = 0x01;
	private int UsbStatus = USB_DISCONNECT;


	/**
	 * <br>功能简述: accessory usb 功能实现
	 * <br>功能详细描述: usb 连接，断开等功能的实现
	 * @param context
	 */
	public ArtosynAccessoryEngine(Context context) {
		mContext = context;
		// The no-argument Handler constructor binds to the Looper of the calling thread, so the
		// engine must be built on a thread that has one. Messages 100 and 101 are then handled
		// there.
		this.mHandler = new MyHandler();
		sendQueue = new LinkedBlockingQueue<byte[]>();
		dataTransQueue = new LinkedBlockingQueue<byte[]>();

		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		
		// The channels are opened off the calling thread. Until this finishes they are null, and
		// the stream path in arlinkRxPacketDataAnalyze skips sending while mDatagramChannel is
		// null.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mDatagramChannel = DatagramChannel.open();
					// In non-blocking mode send returns 0 instead of waiting when the datagram
					// cannot be sent at once.
					mDatagramChannel.configureBlocking(false);
					
					mDatagramChannel_data = DatagramChannel.open();
					mDatagramChannel_data.configureBlocking(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Synchronized, so concurrent calls cannot both pass the checks and start two writer threads.
	 * When permission is missing it requests it and returns; mPermissionReceiver calls this method
	 * again on grant, and that call reaches the thread start. The descriptor is opened by
	 * writeUsbRunnable, not here.
	 */
	public synchronized void connectAccessory() {

		if (mAccessory!= null && UsbStatus == USB_CONNECTED) {
			return;
		}

		if(mUsbManager.getAccessoryList() == null){
			return ;
		}

		// Only index 0 of the accessory list is used.
		mAccessory  = mUsbManager.getAccessoryList()[0];
		if ( mAccessory != null) {
			if (!mUsbManager.hasPermission(mAccessory)) {
				if (requestPermissioning) {
					return;
				}
				requestPermissioning = true;
				mContext.registerReceiver(mPermissionReceiver,
						new IntentFilter(ACTION_USB_PERMISSION));
				PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
				mUsbManager.requestPermission(mAccessory, pi);
				return;
			}

			if(writeUsbThread!=null){
				RonLog2File.getSingle().saveData("isAlive-->"+writeUsbThread.isAlive()+"  state----->"+writeUsbThread.getState());
			}
			
			// A live writer thread means the accessory is already open or being opened, so a
			// second one is not started.
			if (writeUsbThread == null || !writeUsbThread.isAlive()) {
				RonLog2File.getSingle().saveData("开始连接=======:"+mUsbManager.getAccessoryList().length);
				// closeAccessory cancels the timers and sets them to null, so each new connection
				// creates them again here.
				if(cmdTimer==null){
					this.startLoopQueryUserData();
				}
				if(statusTimer==null){
					this.startLoopQueryStatus();
				}
				writeUsbThread = new Thread(writeUsbRunnable);
				writeUsbThread.start();
			}
		}
	}

	public void setOnUsbListener(OnGDUUsbListener onUsbListener) {
		this.mOnUsbListener = onUsbListener;
	}

	public void removeListener() {
		this.mOnUsbListener = null;
	}
	
	
	
	/**
	 * Read buffer of 20 KiB, used only by the reader thread.
	 */
	byte [] AccessoryReceiveBytes = new byte[1024*20];
	/**
	 * Blocking read loop. While the stream or descriptor is not ready it sleeps 100 ms, and len
	 * stays 0, which takes the error-log branch.
	 */
	private Runnable readUsbRunnable = new Runnable() {
		public void run() {
			while (UsbStatus == USB_CONNECTED) {
				try{
					int len = 0;
					if(mInputStream != null && isInputOpen == true && mFileDescriptor != null && mFileDescriptor.valid() == true) {
						len = mInputStream.read(AccessoryReceiveBytes);
					}else
						Thread.sleep(100);
					RonLog2File.getSingle().saveData("================"+len);
					if (len > 0 ) {
						// If the ring buffer lacks space, FiFoWrite stores only what fits, and the
						// rest of this read is lost.
						streamBuffer.FiFoWrite(AccessoryReceiveBytes, len);
					} else {
						Log.e("ArtosynPlayerError", "Read from AR8020 ERROR, len is: "+len);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Polls every 2 ms and reads only when more than 2049 bytes are buffered, always in fixed
	 * 2048-byte chunks, so up to 2049 bytes can wait until more data arrives. Parser state lives
	 * in arlinkRxFiFo.headerIns across chunks, which lets a packet split across chunks be rebuilt.
	 */
	private Runnable disposeDataRun = new Runnable() {

		@Override
		public void run() {
			try {
				byte[] data = new byte[2048];
				while (UsbStatus == USB_CONNECTED) {
					if (streamBuffer.getActualSize()>2049) {
						streamBuffer.FiFoRead(data, 2048);
						arlinkRxPacketDataAnalyze(data, 2048);
					}
					Thread.sleep(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Starts the parser thread unless one is already running. writeUsbRunnable calls it after
	 * setting USB_CONNECTED.
	 */
	private void searchBufferData(){
		if (disposeDataThread!=null && disposeDataThread.isAlive()) {
			return;
		}
		
		disposeDataThread = new Thread(disposeDataRun);
		disposeDataThread.start();
	}
	private Thread disposeDataThread;

	/**
	 * The 2-second poll timeout lets the loop notice UsbStatus changes even when no data comes.
	 */
	private Runnable analyseRxDataRunnable = new Runnable() {
		public void run() {
			while (UsbStatus == USB_CONNECTED) {
				try{
					byte[] data = dataTransQueue.poll(2000,
							TimeUnit.MILLISECONDS);
					if (data != null) {
						analyze(data, data.length);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	 /**
	  * Scans for frames laid out as 0x55, a length byte N, then bytes up to a total of N+4, with
	  * 0xF0 as the last byte. For example 55 03 a b c x F0 gives dataLen 7 and is sent as 7 bytes.
	  * The frame in progress is kept in rxDataFiFo between calls, so a frame split over two calls
	  * is joined.
	  */
	 private void analyze(byte[] rxData, int length) {

			RxDataFiFoHeader rxDataFiFoHeader = rxDataFiFo.headerIns;
			int i = 0;
			int checkSum = 0;
			byte byteData = 0;
			
			while (length > 0) {
				byteData = rxData[i++];
				length--;

				if (rxDataFiFoHeader.findHeader == 1) {

					// Start copy the user data to usrBuffer[]
					if (rxDataFiFoHeader.dataBufferIndex == 1) {
						// byteData is signed, so length bytes 0x80 to 0xFF count as negative and
						// are rejected along with 0. N is therefore 1 to 127, and a frame is at
						// most 131 bytes, which fits in the 1024-byte buffer. The rejected byte is
						// pushed back with i-- and length++ so it is retried as a header
						// candidate.
						if (byteData > 0) {
							rxDataFiFoHeader.dataLen = byteData+4;
						} else {
							// code should not run here
							rxDataFiFoHeader.findHeader = 0;
							i--;
							length++;
							continue;
						}

					}
					rxDataFiFo.data[rxDataFiFoHeader.dataBufferIndex++] = byteData;
					if (rxDataFiFoHeader.dataBufferIndex == rxDataFiFoHeader.dataLen) {
						// Start dispose the user data
						if ((rxDataFiFo.data[rxDataFiFoHeader.dataBufferIndex-1] & 0xFF)==0xF0) {
							byte []data = new byte[rxDataFiFoHeader.dataLen];
							System.arraycopy(rxDataFiFo.data, 0, data, 0, rxDataFiFoHeader.dataLen);

							try {
								mDatagramChannel_data.send(ByteBuffer.wrap(data, 0, data.length),
										new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT));
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							rxDataFiFoHeader.dataBufferIndex = 0;
							rxDataFiFoHeader.findHeader = 0;
							continue;
						}
						// Tail mismatch: re-scan the buffered bytes after the header together with the rest of the input
						byte []check = new byte[length+rxDataFiFoHeader.dataLen-1];
						System.arraycopy(rxDataFiFo.data, 1, check, 0, rxDataFiFoHeader.dataLen-1);
						System.arraycopy(rxData, i, check, rxDataFiFoHeader.dataLen-1, length);
						rxData = check;
						i = 0;
						length = length+rxDataFiFoHeader.dataLen-1;
						rxDataFiFoHeader.dataBufferIndex = 0;
						rxDataFiFoHeader.findHeader = 0;
					}

				} else {// start find header
					rxDataFindHeader(byteData);
				}

			}

		}
	 
	 /**
	  * Only 0x55 starts a frame. Any other byte seen while no frame is open is dropped.
	  */
	 private void rxDataFindHeader(byte data) {
		 if (data == 0x55) {
			 rxDataFiFo.data[0] = data; 
			 rxDataFiFo.headerIns.dataBufferIndex = 1;
			 rxDataFiFo.headerIns.findHeader = 1;
		 }
	 } 

	/**
	 * Walks the chunk byte by byte. While no header is complete, each byte goes to
	 * arlinkProtocolFindHeader. After that, payload bytes are collected until dataLen is reached,
	 * and the packet is then handled by type. Control payloads are summed modulo 65536 and
	 * compared with the header checksum. Stream payloads get no payload check here, because their
	 * checksum covers only the header.
	 */
	private void arlinkRxPacketDataAnalyze(byte []rxData, int length) {
		ArlinkRxFiFoHeader arlinkFiFoHeader = arlinkRxFiFo.headerIns;
		int i = 0;
		int checkSum = 0;
		byte byteData = 0;
		
		while (length > 0) {
			byteData = rxData[i++];
			length--;

			if (arlinkFiFoHeader.findHeader == 1) {

				// Start copy the user data to usrBuffer[]
				if (arlinkFiFoHeader.dataLen > ARLINK_USR_DATA_MAX_LEN || arlinkFiFoHeader.dataLen == 0) {
					// user data length is illegal, drop them
					arlinkFiFoHeader.dataBufferIndex = 0;
					arlinkFiFoHeader.revingData = 0;
					arlinkFiFoHeader.findHeader = 0;
					continue;
				}
				
				arlinkRxFiFo.data[arlinkFiFoHeader.dataBufferIndex++] = byteData;

				
				if (arlinkFiFoHeader.dataBufferIndex == arlinkFiFoHeader.dataLen) {
					// Start dispose the user data
					checkSum = 0;
					if (arlinkFiFoHeader.ArlinkPacketType == ARLINK_CTRL_DATA) {
						for (int j=0; j<arlinkFiFoHeader.dataLen; j++) {
							checkSum += (arlinkRxFiFo.data[j] & 0xFF);
							checkSum = checkSum & 0xFFFF;
						}
						if (checkSum == arlinkFiFoHeader.checkSum) {  

							// Rebuilds the 10-byte control header followed by the payload, the
							// layout dealRevData reads: ID in bytes 2–3 and payload length in
							// bytes 6–7.
							byte []userDataArray = new byte[arlinkFiFoHeader.dataLen+10];
							System.arraycopy(arlinkRxFiFo.headerIns.headerBuffer, 0, userDataArray, 0, 10);
							System.arraycopy(arlinkRxFiFo.data, 0, userDataArray, 10, arlinkFiFoHeader.dataLen);

							dealRevData(userDataArray, userDataArray.length);

						}
					} else if (arlinkFiFoHeader.ArlinkPacketType == ARLINK_STREAM_DATA) {
						if (mDatagramChannel != null) {
							try {
								/**
								 * UDP stream data is sent in chunks of at most 4096 bytes
								 */
								if (arlinkFiFoHeader.dataLen>4096) {
									int remainByteLen = arlinkFiFoHeader.dataLen;
									int offset = 0;
									while (remainByteLen > 0) {
										if (remainByteLen>4096) {
											 int len = mDatagramChannel.send(ByteBuffer.wrap(arlinkRxFiFo.data, offset, 4096),
														 new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_IMG_PORT));
											 offset += len;
											 remainByteLen-=len;
										} else {
											mDatagramChannel.send(ByteBuffer.wrap(arlinkRxFiFo.data, offset, remainByteLen),
													 new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_IMG_PORT));
											 remainByteLen=0;
										}
									}
								} else {
									mDatagramChannel.send(ByteBuffer.wrap(arlinkRxFiFo.data, 0, arlinkFiFoHeader.dataLen),
											new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_IMG_PORT));		
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
	
					// The packet state is reset after every complete packet, whether it was valid
					// or not, so the next byte starts a new header search.
					arlinkFiFoHeader.dataBufferIndex = 0;
					arlinkFiFoHeader.revingData = 0;
					arlinkFiFoHeader.findHeader = 0;
				}

			} else {

				arlinkProtocolFindHeader(byteData);
			}

		}

	}
	
	/**
	 * Clears UsbStatus first so the reader, parser and writer loops end, then cancels timers,
	 * tells the handler (message 100), and closes the streams, threads, proxy and descriptor.
	 * mAccessory is set to null early, so a second call returns at the first check. The writer
	 * thread calls this on its own exit.
	 */
	public void closeAccessory() {
		Log.e(TAG, "Detecting the usb remove ");
		if (mAccessory == null) {
			return;
		}
		RonLog2File.getSingle().saveData("closeAccessory");
		
		
		UsbStatus = USB_DISCONNECT;
		
		if(cmdTimer!=null){
			cmdTimer.cancel();
			cmdTimer = null;
		}
		
		if(statusTimer!=null){
			statusTimer.cancel();
			statusTimer = null;
		}
		
		if (disposeDataThread!=null && disposeDataThread.isAlive()) {
			disposeDataThread.interrupt();
			disposeDataThread = null;
		}
		
		mAccessory = null;
		// The listener is notified on the handler's thread, not on the calling thread.
		mHandler.obtainMessage(100).sendToTarget();

		if (mOutputStream != null) {
			try {
				mOutputStream.flush();
				mOutputStream.notify();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mOutputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			this.isOutputOpen = false;
			this.mOutputStream = null;
		}

		if (this.mInputStream != null) {
			try {
				mInputStream.reset();
				mInputStream.notify();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			this.isInputOpen = false;
			this.mInputStream = null;
		}

		if (writeUsbThread != null) {
			writeUsbThread.interrupt();
			writeUsbThread = null;
		}

		if (analyseRxDataThread != null && analyseRxDataThread.isAlive()) {
			analyseRxDataThread.interrupt();
			analyseRxDataThread = null;
		}
		if (localProxy != null) {
			// Releases the proxy that message 101 created for this connection.
			localProxy.onDestory();
		}

		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		out = null;

		if (this.mParcelFileDescriptor != null) {
			try {
				mParcelFileDescriptor.close();
				RonLog2File.getSingle().saveData("关闭=="+"mParcelFileDescriptor");
			} catch (IOException e1) {
				e1.printStackTrace();
				RonLog2File.getSingle().saveData("关闭=="+"mParcelFileDescriptor=="+e1.toString());
			}
			this.mParcelFileDescriptor = null;
		}
		System.gc();

		mAccessory = null;
	}

	/**
	 * Opens the accessory and wraps one descriptor in both streams. It sets USB_CONNECTED before
	 * starting the parser and reader, because their loops end at once otherwise. It then posts
	 * message 101 and writes queued packets until the flag clears or a write fails. Returning
	 * early on a null descriptor leaves this thread dead, so a later connectAccessory can try
	 * again.
	 */
	private Runnable writeUsbRunnable = new Runnable() {
		public void run() {
			mParcelFileDescriptor = mUsbManager.openAccessory(mAccessory);
			if (mParcelFileDescriptor == null) {
				Log.d(TAG, "mParcelFileDescriptor is null");
				return;
			}

			mFileDescriptor = mParcelFileDescriptor.getFileDescriptor();
			if (mFileDescriptor == null) {
				Log.d(TAG, "mFileDescriptor is null");
				return;
			}
			mInputStream = new FileInputStream(mFileDescriptor);
			mOutputStream = new FileOutputStream(mFileDescriptor);
			isOutputOpen = true;
			isInputOpen = true;
			
			UsbStatus = USB_CONNECTED;
			
			searchBufferData();

			mHandler.obtainMessage(101).sendToTarget();

			if (readUsbThread == null || !readUsbThread.isAlive()) {
				readUsbThread = new Thread(readUsbRunnable);
				readUsbThread.start();
			}

			while (UsbStatus ==  USB_CONNECTED) {

				try {
					// The 2-second timeout lets the loop check UsbStatus again even when nothing
					// is queued.
					byte[] userDataArray = sendQueue.poll(2000,
							TimeUnit.MILLISECONDS);
					if (userDataArray != null) {
						RonLog2File.getSingle().saveData("send data by usb:"+BytesToHexString(userDataArray, userDataArray.length));
						if (userDataArray.length>15) {
							
						}
						if (mOutputStream != null && isOutputOpen == true && mFileDescriptor != null && mFileDescriptor.valid() == true ) {
							// the same lock as updateFileData2Usb, so packets do not interleave
							synchronized (lockDataObject) {
								mOutputStream.write(userDataArray);
								mOutputStream.flush();
							}
						} else {
							RonLog2File.getSingle().saveData("发现，usb通道有异常===="); 
						}
					} else {
						RonLog2File.getSingle().saveData("send data by usb:"+(userDataArray==null));
						Log.e(TAG, "Data is null");
					}

				} catch (InterruptedException e) {
					RonLog2File.getSingle().saveData(e.toString());
					e.printStackTrace();
					// An interrupt or any write error ends the loop, and closeAccessory below
					// tears the whole connection down.
					break;
				} catch (Exception e) {
					RonLog2File.getSingle().saveData(e.toString());
					break;
				}
			}
			RonLog2File.getSingle().saveData("出现异常，关闭了通道==="+UsbStatus);
			closeAccessory();
		}
	};

	/**
	 * Reads the message ID from little-endian bytes 2–3. For example, 0x82 0x00 gives 130, the
	 * ground status. Payload fields start at byte 10. Status messages are copied into
	 * GlobalVariable fields. For user-data messages, the declared payload length must satisfy 0 <
	 * userDataLen < length before the payload is passed to analyze. Any exception is caught and
	 * ignored.
	 */
	private void dealRevData(byte[] packRevData, int length) {
		int userDataMsgID;
		try {
			if (USB_CONNECTED == UsbStatus) {
				if (length >= 10) {
					userDataMsgID = ((packRevData[3] & 0xFF) << 8) + (packRevData[2] & 0xFF);
					switch (userDataMsgID) {
						case ARLINK_MSG_ID_GRD_TO_RC_STATUS:
							GlobalVariable.arlink_dataValid = packRevData[10];
							GlobalVariable.arlink_linkStatus = packRevData[11];
							GlobalVariable.arlink_imgStatus = packRevData[12];
							GlobalVariable.arlink_grdSignalQuality = packRevData[13] & 0xFF;
							GlobalVariable.arlink_skySignalQuality = packRevData[14] & 0xFF;
							GlobalVariable.arlink_grdAEnergy = packRevData[15] & 0xFF;
							GlobalVariable.arlink_grdBEnergy = packRevData[16] & 0xFF;
							GlobalVariable.arlink_skyAEnergy = packRevData[17] & 0xFF;
							GlobalVariable.arlink_skyBEnergy = packRevData[18] & 0xFF;
							break;

						case ARLINK_MSG_ID_SKY_TO_RC_STATUS:
							GlobalVariable.arlink_dh_dataValid = packRevData[10];
							GlobalVariable.arlink_dh_linkStatus = packRevData[11];
							GlobalVariable.arlink_dh_imgStatus = packRevData[12];
							GlobalVariable.arlink_dh_skySignalQuality = packRevData[13] & 0xFF;
							GlobalVariable.arlink_dh_skyAEnergy = packRevData[14] & 0xFF;
							GlobalVariable.arlink_dh_skyBEnergy = packRevData[15] &0xFF;
							break;

						case ARLINK_MSG_ID_USER_DATA:
						case ARLINK_MSG_ID_STREAM_USER_DATA:
							if (length > 10) {
								if (packRevData[0] == (byte)0xff && packRevData[1] == 0x5a) {
									int userDataLen = ((packRevData[7] & 0xFF) << 8) + (packRevData[6] & 0xFF);
									// length includes the 10-byte header. For example, with length
									// 20, a declared length of 10 passes and bytes 10–19 are
									// copied.
									if ((userDataLen > 0) && (userDataLen < length)) {
										byte[] userDataArray = new byte[userDataLen];
										System.arraycopy(packRevData, 10, userDataArray, 0, userDataLen);

										analyze(userDataArray, userDataArray.length);

									}
								} else {
									RonLog2File.getSingle().saveData("校验数据失败===王明的数据");
								}
								
							}
							break;
					}
				}
			} else {
				// While disconnected, each call just sleeps 10 ms and handles nothing.
				Thread.sleep(10);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Header state machine. In the HEADER state it keeps a sliding window that must stay a prefix
	 * of the stream header (ff a5 5a ff) or the control header (ff 5a). On a full match it
	 * collects bytes up to the length position, then up to the checksum position, and finally sets
	 * findHeader for arlinkRxPacketDataAnalyze. It returns 1 only on the byte that completes a
	 * header.
	 */
	private int arlinkProtocolFindHeader(byte data) {
		int retValue = 0;
		boolean isEqual = false;

		switch (arlinkRxFiFo.headerIns.rxState) {
		case ArlinkRxProtocolHEADER:
			if (arlinkRxFiFo.headerIns.headerBufferIndex >= headerStream.length) {
				Log.e(TAG, "ERROR in ArlinkRxProtocolHEADER !!!!!");
				arlinkRxFiFo.headerIns.headerBufferIndex = 0;
			}

			arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex++] = data;

			isEqual = arraysEqual(arlinkRxFiFo.headerIns.headerBuffer, headerStream, arlinkRxFiFo.headerIns.headerBufferIndex);
			// The control header is only two bytes long, so it can match only while the window
			// holds at most two bytes.
			if (!isEqual && (arlinkRxFiFo.headerIns.headerBufferIndex <= headerCtrlData.length) ) { 
				isEqual = arraysEqual(arlinkRxFiFo.headerIns.headerBuffer, headerCtrlData, arlinkRxFiFo.headerIns.headerBufferIndex);
			}
			if (isEqual) {
				if ((arlinkRxFiFo.headerIns.headerBufferIndex == headerStream.length) && arraysEqual(arlinkRxFiFo.headerIns.headerBuffer, headerStream, arlinkRxFiFo.headerIns.headerBufferIndex)) {
					// This is Stream data
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolDataLen;
					arlinkRxFiFo.headerIns.dataLenIndex = 0;
					arlinkRxFiFo.headerIns.ArlinkPacketType = ARLINK_STREAM_DATA;
				} else if ((arlinkRxFiFo.headerIns.headerBufferIndex == headerCtrlData.length) && arraysEqual(arlinkRxFiFo.headerIns.headerBuffer, headerCtrlData, arlinkRxFiFo.headerIns.headerBufferIndex)){
					// This is control data
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolDataLen;
					arlinkRxFiFo.headerIns.dataLenIndex = 0;
					arlinkRxFiFo.headerIns.ArlinkPacketType = ARLINK_CTRL_DATA;
				}

			} else {
				// On a mismatch the oldest byte is shifted out. For example, ff ff fails at two
				// bytes and leaves [ff]; a following 5a then completes the control header.
				int i;
				for (i = 1; i < arlinkRxFiFo.headerIns.headerBufferIndex; i++) {
					arlinkRxFiFo.headerIns.headerBuffer[i - 1] = arlinkRxFiFo.headerIns.headerBuffer[i];
				}
				arlinkRxFiFo.headerIns.headerBufferIndex--;
			}

			break;

		case ArlinkRxProtocolDataLen:
		
			// After the prefix, bytes keep collecting in headerBuffer. The length is little-endian
			// in bytes 6–7 for control packets and in bytes 12–13 for stream packets. For example,
			// 0x10 0x00 gives 16.
			arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex++] = data;
			if(arlinkRxFiFo.headerIns.ArlinkPacketType == ARLINK_CTRL_DATA) {
				if (arlinkRxFiFo.headerIns.headerBufferIndex == ARLINK_CTRL_LEN_POS) {
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolCheckSum;

					arlinkRxFiFo.headerIns.dataLen = ((arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 1] & 0xFF) << 8)
							+ (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 2] & 0xFF);
					int dataLength = arlinkRxFiFo.headerIns.dataLen;
					int Cur = (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 3] & 0xFF);
					int Sum = (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 4] & 0xFF);
					// A control header is discarded, and the search restarts, when its length is
					// over 600 or byte 4 or byte 5 is above 1. The 8 buffered bytes are not
					// rescanned. A zero length passes here and is dropped later in
					// arlinkRxPacketDataAnalyze.
					if ( (dataLength > 600) || Cur > 1 || Sum > 1) {
						arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolHEADER;
						arlinkRxFiFo.headerIns.headerBufferIndex = 0;
					}					
				}
			} else if(arlinkRxFiFo.headerIns.ArlinkPacketType == ARLINK_STREAM_DATA) {
				if (arlinkRxFiFo.headerIns.headerBufferIndex == ARLINK_STREAM_LEN_POS) {
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolCheckSum;
					arlinkRxFiFo.headerIns.dataLen = ((arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 1] & 0xFF) << 8)
							+ (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 2] & 0xFF);
				}				
			} else {
				Log.e(TAG, "ERROR in ArlinkRxProtocolDataLen !!!!!");
			}
			
			break;

		case ArlinkRxProtocolCheckSum:
		
			arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex++] = data;
			if(arlinkRxFiFo.headerIns.ArlinkPacketType == ARLINK_CTRL_DATA) {
				if (arlinkRxFiFo.headerIns.headerBufferIndex == ARLINK_CTRL_CHECKSUM_POS) {
					// For control packets, bytes 8–9 hold the payload checksum. It is checked
					// later in arlinkRxPacketDataAnalyze, so the header is accepted here without a
					// check.
					arlinkRxFiFo.headerIns.checkSum = ((arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 1] & 0xFF) << 8)
							+ (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 2] & 0xFF);
					retValue = 1;
					arlinkRxFiFo.headerIns.findHeader = 1;
					arlinkRxFiFo.headerIns.dataBufferIndex = 0;
					
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolHEADER;
					arlinkRxFiFo.headerIns.headerBufferIndex = 0;
				}
			} else if(arlinkRxFiFo.headerIns.ArlinkPacketType == ARLINK_STREAM_DATA) {
				if (arlinkRxFiFo.headerIns.headerBufferIndex == ARLINK_STREAM_CHECKSUM_POS) {
					arlinkRxFiFo.headerIns.checkSum = ((arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 1] & 0xFF) << 8)
							+ (arlinkRxFiFo.headerIns.headerBuffer[arlinkRxFiFo.headerIns.headerBufferIndex - 2] & 0xFF);
					// headerBuffer is 16 bytes, so the loop sums bytes 0–13 modulo 65536 and
					// compares the sum with bytes 14–15.
					byte[] packData = arlinkRxFiFo.headerIns.headerBuffer;
					int checkSum = 0;
					for (int j=0; j<packData.length-2; j++) {
						checkSum += (packData[j] & 0xFF);
						checkSum = checkSum & 0xFFFF;
					}
					if (checkSum == arlinkRxFiFo.headerIns.checkSum) {
						retValue = 1;
						arlinkRxFiFo.headerIns.findHeader = 1;
						arlinkRxFiFo.headerIns.dataBufferIndex = 0;
					} else {
						Log.e(TAG, "ERROR in ArlinkRxProtocolCheckSum 0 !!!!!");
					}
									
					// The state is reset on pass or fail. On a failed checksum findHeader stays 0
					// and the 16 buffered bytes are not rescanned.
					arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolHEADER;
					arlinkRxFiFo.headerIns.headerBufferIndex = 0;
				}
			} else {
				Log.e(TAG, "ERROR in ArlinkRxProtocolCheckSum !!!!!");
			}
			
			break;

		default:
			arlinkRxFiFo.headerIns.rxState = ArlinkRxProtocolHEADER;
			arlinkRxFiFo.headerIns.headerBufferIndex = 0;
			break;
		}

		return retValue;
	}
	
	/**
	 * Static, so it is shared by all instances. Writes to mOutputStream from the writer thread and
	 * from updateFileData2Usb both hold it, which keeps one packet's bytes from interleaving with
	 * another's. The send methods also take it around their offers.
	 */
	private static Object lockDataObject = new Object(); 	

	
	Timer cmdTimer = null;
	/**
	 * Every 100 ms, after a 14 ms delay, queues an empty ID-133 request. dealRevData's case for
	 * that ID unpacks user data that arrives with it. The timer keeps running while disconnected
	 * but queues nothing then.
	 */
	private void startLoopQueryUserData(){
		cmdTimer = new Timer();
		TimerTask cmdTask = new TimerTask(){

			@Override
			public void run() {
				int ret = -1;
				//ARLINK_MSG_ID_USER_DATA
				byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_USER_DATA, (byte)1, (byte)0, null, 0);
				try {
					if (USB_CONNECTED == UsbStatus) {
						synchronized (lockDataObject) {	
							sendQueue.offer(protocolPacket);
					     }
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		cmdTimer.schedule(cmdTask, 14, 100);
	}
	
	Timer statusTimer = null;
	/**
	 * Every 1000 ms queues an empty ID-130 request. dealRevData copies the matching status packet
	 * into the GlobalVariable arlink_* fields.
	 */
	private void startLoopQueryStatus(){
		statusTimer = new Timer();
		TimerTask cmdTask = new TimerTask(){

			@Override
			public void run() {
				int ret = -1;
				//ARLINK_MSG_ID_GRD_TO_RC_STATUS
				byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_GRD_TO_RC_STATUS, (byte)1, (byte)0, null, 0);
				try {
					if (USB_CONNECTED == UsbStatus) {
						synchronized (lockDataObject) {	
							sendQueue.offer(protocolPacket);
					     }
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		statusTimer.schedule(cmdTask, 14, 1000);
	}
	
	/**
	 * Wraps the data in an ID-132 packet and zero-pads it to a multiple of 4. For example, 5 bytes
	 * of data make a 15-byte packet that is padded to 16. The length field still says 5. When
	 * disconnected, the packet is dropped without any signal to the caller.
	 */
	public void sendData2USB(byte[] data, int length) {
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_USER_STREAM_DATA, (byte)1, (byte)0, data, length);
		try {
			if (USB_CONNECTED == UsbStatus) {
				synchronized (lockDataObject) {					
					boolean isSuccess = false;
					if (protocolPacket.length % 4 != 0) {
						//字节对齐
						int calPackLen = protocolPacket.length;
						calPackLen += (4 - calPackLen % 4);
						
						byte[] userDataArray = new byte[calPackLen];
						Arrays.fill(userDataArray, (byte)0);
						System.arraycopy(protocolPacket, 0, userDataArray, 0, protocolPacket.length);
						
						isSuccess = sendQueue.offer(userDataArray);
					} else {
						isSuccess = sendQueue.offer(protocolPacket);
					}
			     }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Two uppercase hex digits and a space per byte. For example, {0x0a, 0xff} gives "0A FF ".
	 */
	public static String BytesToHexString(byte[] b, int len) {  
	    String ret = "";  
	    for (int i = 0; i < len; i++) {  
	        String hex = Integer.toHexString(b[i] & 0xFF);  
	        if (hex.length() == 1) {  
	            hex = '0' + hex;  
	        }  
	        ret += hex.toUpperCase() + " ";  
	    }  
	    return ret;  
	} 	
	
	/**
	 * Layout: ff 5a, ID low and high, sumNum, curNum, length low and high, checksum low and high,
	 * then the payload. The checksum is the payload byte sum modulo 65536. For example, ID 133
	 * with no payload gives ff 5a 85 00 01 00 00 00 00 00, and a payload {0x02} gives checksum
	 * bytes 02 00.
	 */
	private byte[] arlinkMakeUpProtocol(int msgID, byte sumNum, byte curNum, byte[] payload, int len) {
		byte[] pack = new byte[len+10];
		int checkSum = 0;
		pack[0] = (byte)0xff;
		pack[1] = 0x5a;
		pack[2] = (byte) (msgID & 0xFF);
		pack[3] = (byte) ((msgID >> 8) & 0xFF);
		pack[4] = sumNum;
		pack[5] = curNum;
		pack[6] = (byte) (len & 0xFF);
		pack[7] = (byte) ((len >> 8) & 0xFF);
		if (payload == null || len == 0) {
			pack[8] = 0;
			pack[9] = 0;
		} else {
			for (int i=0; i<len; i++) {
				checkSum += (payload[i] & 0xFF);
				pack[10+i] = payload[i];
			}
			checkSum = checkSum & 0xFFFF;
			pack[8] = (byte) (checkSum & 0xFF);
			pack[9] = (byte) ((checkSum >> 8) & 0xFF);
		}

		return pack;
	}
	
	/**
	 * True when the first length bytes match, and also when length is 0.
	 */
	private boolean arraysEqual(byte[] array1, byte[] array2, int length) {
		int i = 0;
		for (i=0; i<length; i++) {
			if (array1[i] != array2[i]) {
				break;
			}
		}
		if (i==length) {
			return true;
		}
		return false;
	}
	
	private MyHandler mHandler = null;

	/**
	 * Message 100 marks the link down and calls closeUsbModel. Message 101 marks it up, calls
	 * openUsbModel and creates a new HostLocalProxy. Message 102 shows a size-error toast with
	 * arg1. The connect and disconnect toasts appear only when UavStaticVar.isOpenTextEnvironment
	 * is set.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			Toast toast = null;
			try {
				switch (msg.what) {
				case 100:
					GlobalVariable.RC_usb_hadConn = 0;
					mOnUsbListener.closeUsbModel();
					if(UavStaticVar.isOpenTextEnvironment) {
						toast = Toast.makeText(mContext, "Accessory USB 断开连接！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
					}
					break;

				case 101:
					GlobalVariable.RC_usb_hadConn = 1;
					mOnUsbListener.openUsbModel();
					if(UavStaticVar.isOpenTextEnvironment) {
						toast = Toast.makeText(mContext, "Accessory USB 已连接！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
					}
					
					try {
						
						localProxy = new HostLocalProxy(ArtosynAccessoryEngine.this);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					break;

				case 102:
					toast = Toast.makeText(mContext, "接收数据大小错误！" + msg.arg1,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parser state shared by arlinkProtocolFindHeader and arlinkRxPacketDataAnalyze. headerBuffer
	 * is 16 bytes, the full stream header including its checksum.
	 */
	class ArlinkRxFiFoHeader {
		/**
		 * 1 once a header is complete and payload bytes are being collected.
		 */
		int findHeader;
		int revingData;
		int dataLenIndex;
		int headerBufferIndex;
		int rxState;
		/**
		 * Holds the header bytes collected so far. Control headers use the first 10 bytes.
		 */
		byte[] headerBuffer;
		int ArlinkPacketType;
		int dataLen;
		int dataBufferIndex;
		int checkSum;

		ArlinkRxFiFoHeader() {
			findHeader = 0;
			revingData = 0;
			dataLenIndex = 0;
			headerBufferIndex = 0;
			rxState = ArlinkRxProtocolHEADER;
			headerBuffer = new byte[ARLINK_STREAM_CHECKSUM_POS];
			ArlinkPacketType = 0;
			dataLen = 0;
			dataBufferIndex = 0;
			checkSum = 0;
		}
	}
	/**
	 * State for analyze. dataLen is the full frame size N+4, and dataBufferIndex is the count of
	 * bytes collected.
	 */
	class RxDataFiFoHeader {
		int findHeader;
		int dataLenIndex;
		int headerBufferIndex;
		int dataLen;
		int dataBufferIndex;

		RxDataFiFoHeader() {
			findHeader = 0;
			dataLenIndex = 0;
			headerBufferIndex = 0;
			dataLen = 0;
			dataBufferIndex = 0;
		}
	}
	/**
	 * Payload store of 128 KiB. The parser caps dataLen at 16384, so only the start of it is used.
	 */
	class ArlinkRxFiFo {
		ArlinkRxFiFoHeader headerIns;
		byte[] data;

		ArlinkRxFiFo() {
			headerIns = new ArlinkRxFiFoHeader();
			data = new byte[1024*128];
		}
	}
	class RxDataFiFo {
		RxDataFiFoHeader headerIns;
		byte[] data;

		RxDataFiFo() {
			headerIns = new RxDataFiFoHeader();
			data = new byte[1024];
		}
	}
	/**
	 * Unregisters itself first, so each permission request registers it again. On grant it calls
	 * connectAccessory, which now passes the permission check. requestPermissioning is cleared
	 * whether permission was granted or denied.
	 */
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mContext.unregisterReceiver(mPermissionReceiver);
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
					false)) {
				connectAccessory();
			}
			requestPermissioning = false;
		}
	};
	
	
	/**
	 * Ring buffer of 409600 bytes between the reader and the parser. front is the read index and
	 * rear the write index. isEmpty and isFull tell the two cases of front == rear apart. Reads
	 * and writes lock the static lockObjectBuffer.
	 */
	class FiFoBuffer {
		private int FIFO_SIZE = 409600;
		private byte []buffer = new byte[FIFO_SIZE];
		private int front=0;
		private int rear=0;
		private boolean isEmpty = true;
		private boolean isFull = false;
	    
	    /**
	     * Returns min(length, stored bytes) and marks the buffer empty when it is drained. For
	     * example, with front 409000, rear 1000 and a read of 2048, it copies 600 bytes from the
	     * end and 1448 from the start, leaving front at 1448.
	     */
	    public int FiFoRead(byte []data, int length) {
	    	synchronized (lockObjectBuffer) {
	    		int count = 0;
	    		int bufSize = getActualSize();
				if (length < 1 || isEmpty) {
					return 0;
				}
				if (bufSize > length) {
					count = length;
					isEmpty = false;
				} else {
					count = bufSize;
					isEmpty = true;
				}
				if (isFull) {
					isFull = false;
				}
				if (rear > front) { 
					System.arraycopy(buffer, front, data, 0, count);
					front += count;
				} else {
					if (count > FIFO_SIZE - front) {
						System.arraycopy(buffer, front, data, 0, FIFO_SIZE-front);
						System.arraycopy(buffer, 0, data, FIFO_SIZE-front, count-(FIFO_SIZE-front));
					} else {
						System.arraycopy(buffer, front, data, 0, count);
					}
					front = front+count>=FIFO_SIZE?front+count-FIFO_SIZE:front+count;
				}
				return count;
	    	}
	    	
		}

		/**
		 * Stores min(length, free space) and returns that count; a full buffer takes nothing. A
		 * write that exactly fills the free space sets isFull. For example, with rear 409500,
		 * front 5000 and 300 bytes, it puts 100 at the end and 200 at the start, and rear becomes
		 * 200.
		 */
		public int FiFoWrite(byte []data, int length) {
			synchronized (lockObjectBuffer) {
				// check isFull
				int count = 0;
	    		int bufSize = getActualSize();
				if (length < 1 || isFull) {
					isFull = true;
					return 0;
				}
				if ((FIFO_SIZE - bufSize) > length) {
					count = length;
					isFull = false;
				} else {
					count = FIFO_SIZE - bufSize;
					isFull = true;
				}

				if (isEmpty) {
					isEmpty = false;
				}
				if (rear >= front) {
					if ((FIFO_SIZE - rear) >= count) {
						System.arraycopy(data, 0, buffer, rear, count);
						rear = rear + count >= FIFO_SIZE?0:rear + count; 
					} else {
						System.arraycopy(data, 0, buffer, rear, FIFO_SIZE - rear);
						System.arraycopy(data, FIFO_SIZE - rear, buffer, 0, count - (FIFO_SIZE - rear));
						rear = rear + count - FIFO_SIZE;
					}
				} else {
					System.arraycopy(data, 0, buffer, rear, count);
					rear = rear + count >= FIFO_SIZE?rear + count - FIFO_SIZE:rear + count;
				}
				
				return count;
			}
			
		}

		/**
		 * For example, front 409000 and rear 1000 give 409600 − 408000 = 1600 bytes.
		 */
		public int getActualSize() {
			if (isEmpty) {
				return 0;
			} else {
				if (rear >= front) {
					return rear - front;
				} else {
					return FIFO_SIZE - (front - rear);
				}
			}
		}
	}

	private FiFoBuffer streamBuffer = new FiFoBuffer();
	private static Object lockObjectBuffer = new Object(); 
	
	
	/**
	 * Returns true only when the buffer starts with ff 5a, the declared payload fits within len −
	 * 10, and the payload sum modulo 65536 matches bytes 8–9.
	 */
	private boolean isArlinkCtrlData(byte[] packet, int len) {
		int checkSum = 0;
		int payloadLen = 0;
		byte high = 0;
		byte low = 0;
		Log.e(TAG, "Check is Ctrl Data Command !");
		
		if (len<10) {
			return false;
		}
		if (packet[0] == (byte)0xff && packet[1] == 0x5a) {
			payloadLen = ((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF);
			if (payloadLen > len-10) {
				return false;
			}
			
			for (int i=0; i<payloadLen; i++) {
				checkSum += (packet[10+i] & 0xFF);
				checkSum = checkSum & 0xFFFF;
			}
			
			low = (byte) (checkSum & 0xFF);
			high = (byte) ((checkSum >> 8) & 0xFF);
			if (low == packet[8] && high == packet[9]) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}
	
	private static final int ARLINK_MSG_ID_AP12_VER				= (0); //ap12 获取版本信息 	
	private static final int ARLINK_MSG_ID_FREQ_BAND_SEL	        = (34);  // 设置上下星2.4G or 5.8G; 0:2.4G 1:5.8G 		
	private static final int ARLINK_MSG_ID_SKY_ID        		= (103);  //对频码
	private static final int ARLINK_MSG_ID_SKY_STATE        		= (25);  //获取飞机状态 
	private static final int ARLINK_MSG_ID_CLEAR_DATA            	= (111);  //清除数据
	/**
	 * Same ID as ARLINK_MSG_ID_CLEAR_DATA; notifyRemoteReverse and clearData differ only in the
	 * payload byte.
	 */
	private static final int ARLINK_MSG_ID_REVERSE_DATA            	= (111);  //反向设置
	private static final int ARLINK_MSG_ID_USER_STREAM_DATA		= (132); //用户数据发送

	private static final int ARLINK_MSG_ID_USER_DATA			= (133);			//遥控器请求用户数据
	private static final int ARLINK_MSG_ID_GRD_TO_RC_STATUS		= (130); 		//地面端状态
	private static final int ARLINK_MSG_ID_STREAM_USER_DATA	    = (135); 	        //图传发送给遥控器的用户数据
	/**
	 * Used by sendFile and updateFileData2Usb.
	 */
	private static final int ARLINK_MSG_ID_IMG_FILE_UPLOAD            = (144);  //升级文件数据

	private static final int ARLINK_MSG_ID_SKY_TO_RC_STATUS		= (131); 		//天空端状态

	public static final int ARLINK_FREQ_BAND_2_4_G				= (0);		    // 2.4G频宽
	public static final int ARLINK_FREQ_BAND_5_8_G				= (1);		    // 5.8G频宽
	
	/**
	 * Sends a 1-byte payload of 0 or 1; the other seven bytes of the array are not sent. It
	 * returns -1 only for an unknown band and 0 otherwise, even when the packet is dropped because
	 * the link is down.
	 */
	public int arlinkSetFreqBand(int freqBand) {
		int ret = -1;
		byte[] data = new byte[8];
		Arrays.fill(data, (byte)0);
		
		if (freqBand == ARLINK_FREQ_BAND_2_4_G) {
			data[0] = 0;
		} else if (freqBand == ARLINK_FREQ_BAND_5_8_G) {
			data[0] = 1;
		} else {
			return -1;
		}
		
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_FREQ_BAND_SEL, (byte)1, (byte)0, data, 1);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Sends the first 7 bytes of GlobalVariable.matchID under ID 103. It returns -1 only when
	 * matchID is null.
	 */
	public int sendfrequencyID2Remote() {
		int len = -1;
		if (GlobalVariable.matchID == null) {
			Log.e(TAG, "matchID is NULL!");
			return -1;
		}
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_SKY_ID, (byte)1, (byte)0, GlobalVariable.matchID, 7);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Queues an empty ID-0 request. dealRevData has no case for ID 0, so a reply is not handled
	 * there.
	 */
	public int getAP12Version() {
//		AP12 获取版本信息  NO.0
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_AP12_VER, (byte)1, (byte)0, null, 0);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * 查询飞机状态
	 */
	public int checkSkyState() {
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_SKY_STATE, (byte)1, (byte)0, null, 0);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * 发送清除指令（参数 0x2）
	 */
	public int clearData() {
		int len = -1;
		byte[] data = new byte[1];
		data[0] = 0x2;
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_CLEAR_DATA, (byte)1, (byte)0, data, 1);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * 发送反向设置指令（参数 0x0）
	 */
	public int notifyRemoteReverse() {
		int len = -1;
		byte[] data = new byte[1];
		data[0] = 0x0;
		byte[] protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_REVERSE_DATA, (byte)1, (byte)0, data, 1);
		try {
			if (USB_CONNECTED == UsbStatus) {
				sendQueue.offer(protocolPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	
	
	
	
	/**
	 * 
	 * 通过 USB 发送测试文件
	 * 
	 */
	private boolean isSending = false;
	/**
	 * Bytes read from the file for each packet. It is a multiple of 16, so full reads need no
	 * padding.
	 */
	private int PACK_LEN = 288;
	private String testPath = Environment.getExternalStorageDirectory()+"/gdu/test.mp4";
	/**
	 * Looper.prepare lets the worker thread create Toasts. After a 300 ms delay the timer task
	 * reads testPath in 288-byte pieces, zero-pads each payload to a multiple of 16 and the packet
	 * to a multiple of 4, queues it under ID 144, and sleeps 3 ms. For example, a final 100-byte
	 * read becomes 112 bytes of payload, a 122-byte packet, then 124 bytes.
	 */
	public void sendFile(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					Looper.prepare();
					
					if (isSending) {
						Toast.makeText(mContext, "Warnning： 数据之前已经在发送中...", Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(mContext, "开始发送数据...", Toast.LENGTH_LONG).show();
					
					File file = new File(testPath);
					if (!file.exists()) {
						Toast.makeText(mContext, "打开的文件不存在！！！", Toast.LENGTH_LONG).show();
						return;
					}
					
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						
						@Override
						public void run() {
							// 每包读取 PACK_LEN 字节
							int len = -1;
							int count = 0;
							byte[] packetData = new byte[PACK_LEN];
							FileInputStream mFileInputStream = null;
							try {
								mFileInputStream = new FileInputStream(new File(testPath));
							} catch (Exception e1) {
								e1.printStackTrace();
								timer.cancel();
								return;
							}
							
							while (true) {
								try {
									len = mFileInputStream.read(packetData, 0, PACK_LEN);
									if (len <= 0) {
										isSending = false;
										mFileInputStream.close();
										timer.cancel();
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Pieces read while disconnected are thrown away and reading goes
								// on, so the file is consumed anyway.
								if (USB_CONNECTED == UsbStatus) {
									//该区间为构建数据包
									byte[] protocolPacket = null;
									if (len%16 != 0) {
										int load = len;
										load += (16 - load % 16);
										byte[] userDataArray = new byte[load];
										Arrays.fill(userDataArray, (byte)0);
										System.arraycopy(packetData, 0, userDataArray, 0, len);
										protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_IMG_FILE_UPLOAD, (byte)1, (byte)0, userDataArray, userDataArray.length);
									} else {
										protocolPacket = arlinkMakeUpProtocol(ARLINK_MSG_ID_IMG_FILE_UPLOAD, (byte)1, (byte)0, packetData, len);
									}
									//此区间为发送数据包
									int lens = protocolPacket.length;
									if (lens % 4 != 0) {
										//对齐
										lens += (4 - lens % 4);
										byte[] userDataArray = new byte[lens];
										Arrays.fill(userDataArray, (byte)0);
										System.arraycopy(protocolPacket, 0, userDataArray, 0, protocolPacket.length);
										sendQueue.offer(userDataArray);
									} else {
										sendQueue.offer(protocolPacket);
									}
								} else {
									len = 0;
								}
								try {
									Thread.sleep(3);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							
						}
					};
					timer.schedule(task, 300);
					isSending = true;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				
			}
		}).start();
	}
	
	
	/**
	 * 此方法用于更新文件
	 */
	public boolean updateFileData2Usb(byte[] data, int length) {
		byte[] protocolPacket = arlinkMakeUpProtocol2(ARLINK_MSG_ID_IMG_FILE_UPLOAD, (byte)1, (byte)0, data, length);
		try {
				if (mOutputStream == null) {
					return false;
				}
				synchronized (lockDataObject) {
					mOutputStream.write(protocolPacket);
					mOutputStream.flush();
				}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Same header and checksum as arlinkMakeUpProtocol, but the array is len + 12, so two zero
	 * bytes follow the payload and are not counted in the length field. For example, len 4 gives
	 * 16 bytes with bytes 14–15 set to zero.
	 */
	private byte[] arlinkMakeUpProtocol2(int msgID, byte sumNum, byte curNum, byte[] payload, int len) {
		byte[] pack = new byte[len+12];
		int checkSum = 0;
		pack[0] = (byte)0xff;
		pack[1] = 0x5a;
		pack[2] = (byte) (msgID & 0xFF);
		pack[3] = (byte) ((msgID >> 8) & 0xFF);
		pack[4] = sumNum;
		pack[5] = curNum;
		pack[6] = (byte) (len & 0xFF);
		pack[7] = (byte) ((len >> 8) & 0xFF);
		if (payload == null || len == 0) {
			pack[8] = 0;
			pack[9] = 0;
			return pack;
		} else {
			for (int i=0; i<len; i++) {
				checkSum += (payload[i] & 0xFF);
				pack[10+i] = payload[i];
			}
			checkSum = checkSum & 0xFFFF;
			pack[8] = (byte) (checkSum & 0xFF);
			pack[9] = (byte) ((checkSum >> 8) & 0xFF);
		}

		return pack;
	}
	
	
}
