/*
 * Links an Android USB accessory whose model is "AR8020" to a local proxy server. Bytes the proxy
 * hands over are wrapped and queued for USB, and bytes read from USB are split into packets that
 * go back to the proxy socket or to command handling. The constructor registers the permission
 * receiver and starts the proxy; beginConnectDevice or the permission broadcast then reaches
 * connAccessory, which starts the write thread. That thread opens the accessory, sets connAble,
 * starts the read and polling threads, then drains sendQueue until the loop ends, and finally
 * calls destorySomeThing to close the streams and stop the other threads. connAble is the flag
 * that all three loops check.
 */
package com.evralix.remotecontrol.usb.saga;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.config.UavStaticVar;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.util.logs.RonLog2File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SagaAccessory {


	private Context context;

	private UsbAccessory usbAccessory;
	private UsbManager mUsbManager;
	private ParcelFileDescriptor mFileDescriptor;
	private FileOutputStream mFileOutputStream;
	private FileInputStream mFileInputStream;

	private SagaAccessoryReceiver sagaAccessoryReceiver;
	/**
	 * Volatile because it is written by the write thread and destorySomeThing and read by the
	 * write, read and polling loops on other threads.
	 */
	private volatile boolean connAble ;//飞机USB是否可用
	/**
	 * Set right after a permission request is sent and cleared only in onConnDevice, so connection
	 * attempts are ignored until the answer arrives.
	 */
	private  boolean isRequestingPermission ;

	private Thread writeThread;
	private Thread readThread;
	private Thread queryUsbDataThread;

	private SagaUsbReceiverDataDispose receiverDataDispose;
	private SagaUsbSendDataDispose sendDataDispose;

	private LinkedBlockingQueue<byte[]> sendQueue;
	/**
	 * One buffer reused for every read in readRun, so its contents are only valid until the next
	 * read.
	 */
	private byte[] readCacheBuffer;

	private OnGDUUsbListener gduUsbListener;

	private LocalProxyServer localProxyServer;

	/**
	 * Building the object already registers the broadcast receiver and starts the proxy through
	 * registerReceiver; unregister or onDestroy undo both.
	 */
	public SagaAccessory(Context applicationContext) {
		context=applicationContext;
		sagaAccessoryReceiver=new SagaAccessoryReceiver();
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		// Bounded to 128 entries: offer returns false without blocking when the queue is full, so
		// extra packets are dropped rather than waited on.
		sendQueue = new LinkedBlockingQueue<byte[]>(128);
		readCacheBuffer = new byte[4096]; 
		sendDataDispose = new SagaUsbSendDataDispose();
		receiverDataDispose = new SagaUsbReceiverDataDispose();

		localProxyServer = new LocalProxyServer();//使用代理服务器

		registerReceiver();
	}

	public void setOnGDUUsbListener(OnGDUUsbListener usbListener) {
		this.gduUsbListener = usbListener;
	}


	/**
	 * Only the first accessory in the list is tried, and nothing happens while a link is up or a
	 * permission answer is pending.
	 */
	public void beginConnectDevice() {
		if (connAble || isRequestingPermission) {
			return;
		}
		UsbAccessory[] accessorys = mUsbManager.getAccessoryList();
		if (accessorys != null && accessorys.length>0 ) {
			connAccessory(accessorys[0]);
		}
	}


	public void registerReceiver(){
		sagaAccessoryReceiver.setOnReceiverListener(onReceiverListener);

		// The action must match the one in the PendingIntent built in connAccessory, or the
		// permission answer never reaches this receiver.
		IntentFilter settings_page_filter = new IntentFilter("com.android.gdu.saga.USB_PERMISSION");
		context.registerReceiver(sagaAccessoryReceiver, settings_page_filter);

		localProxyServer.beginWork();//启动代理服务器
		localProxyServer.setOnGetNeed2UsbDataListener(onGetNeed2UsbDataListener);
	}

	/**
	 * 操作代理服务器的输出
	 */
	private LocalProxyServer.OnGetNeed2UsbDataListener onGetNeed2UsbDataListener = new LocalProxyServer.OnGetNeed2UsbDataListener() {

		@Override
		public void onGetNeed2UsbData(byte[] datas, int length) {
			// Proxy bytes are wrapped by gduData2ImgData before queuing, the same conversion
			// sendFileDataByUsb2 uses for direct writes.
			byte[] want2usb =  sendDataDispose.gduData2ImgData(datas, length);
			sendData2Usb(want2usb);
		}
	};

	/**
	 * 发送一个byte数组 到 u 口
	 * @param datas
	 */
	private void sendData2Usb(byte[] datas){
		// With no open link the packet is discarded, not kept for later.
		if (connAble) {
			sendQueue.offer(datas);
		}
	}


	//USB  广播监听器
	private SagaAccessoryReceiver.OnReceiverListener onReceiverListener = new SagaAccessoryReceiver.OnReceiverListener() {

		@Override
		public void onConnDevice() {
			UsbAccessory[] accessorys = mUsbManager.getAccessoryList();
			RonLog2File.getSingle().saveData("获取到权限的反馈，开始连接:"+(accessorys==null)+"");
			// Cleared before connAccessory runs, because that method returns at once while the
			// flag is still set.
			isRequestingPermission = false;
			if(accessorys!=null&& accessorys.length>0){
				connAccessory(accessorys[0]);//连接
			}
		}

		@Override
		public void onDisConn() {
			// A disconnect broadcast runs the full shutdown, including unregistering the receiver
			// and stopping the proxy.
			onDestroy();
		}
	};


	public void unregister(){
		context.unregisterReceiver(sagaAccessoryReceiver);
		localProxyServer.stopWork();
	}

	private synchronized void connAccessory(UsbAccessory usbAccessory){
		// A non-null mFileDescriptor means a session is already open. isRequestingPermission stops a
		// second permission request while one is pending.
		if(usbAccessory==null || mFileDescriptor!=null || isRequestingPermission){ 
			return;
		}
		// Accessories with any other model string are ignored.
		if (!usbAccessory.getModel().equals("AR8020")) {
			return;
		}
		// Kept in the field because writeRun opens the accessory from this field on its own
		// thread.
		this.usbAccessory = usbAccessory;

		boolean hasPer = mUsbManager.hasPermission(usbAccessory);
		if (!hasPer) {
			// The answer arrives as a broadcast with the action registered in registerReceiver.
			// onConnDevice then clears isRequestingPermission and calls this method again.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.gdu.saga.USB_PERMISSION"), 0);
			mUsbManager.requestPermission(usbAccessory, permissionIntent);
			isRequestingPermission = true;
			return;
		}
		RonLog2File.getSingle().saveData("开始工作========："+connAble);
		// Starts the writer only if none is running, so repeated calls do not open the accessory
		// twice.
		if(writeThread==null||!writeThread.isAlive()){
			writeThread = new Thread(writeRun);
			writeThread.start();
		}
	}

	private Runnable writeRun = new Runnable() {
		@Override
		public void run() {

			mFileDescriptor = mUsbManager.openAccessory(usbAccessory);
			if (mFileDescriptor == null) {
				RonLog2File.getSingle().saveData("打开openAccessory usbAccessory 失败");
				return;
			}
			mFileInputStream = new FileInputStream(mFileDescriptor.getFileDescriptor());
			mFileOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());//控制输出流 向串口写数据
			if (mFileOutputStream == null || mFileInputStream == null) {
				RonLog2File.getSingle().saveData("mFileOutputStream mFileInputStream 失败");
				try {
					mFileDescriptor.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				mFileDescriptor = null;
				return;
			}
			byte[] sends = null;

			// Set before the read and polling threads start, since their loops exit at once while
			// connAble is false.
			connAble = true;
			RonLog2File.getSingle().saveData("开始工作==002："+connAble+","+hashCode());
			//开始读取飞机数据
			if(readThread==null||!readThread.isAlive()){
				readThread = new Thread(readRun);
				readThread.start();
			}

			//定时查询图传数据
			if(queryUsbDataThread==null||!queryUsbDataThread.isAlive()){
				queryUsbDataThread = new Thread(queryImgDataRun);
				queryUsbDataThread.start();
			}

			//打开  USB
			if (gduUsbListener != null) {
				gduUsbListener.openUsbModel();
			}


			// Drops anything queued earlier, including requests the public query methods add
			// without checking connAble.
			sendQueue.clear();
			while (connAble) {
				sends= null ;
				try {
					// The 2-second timeout makes an idle loop re-check connAble at least that
					// often. An interrupt from onDestroy also ends the wait here.
					sends= sendQueue.poll(2000, TimeUnit.MILLISECONDS);//阻塞等待  
					if (sends!=null ) {
						// If the descriptor is no longer valid the packet just taken is lost, and
						// the loop pauses 100 ms before polling again.
						if (mFileOutputStream!=null && mFileOutputStream.getFD().valid()) {
							mFileOutputStream.write(sends);
							mFileOutputStream.flush();
						}else{
							RonLog2File.getSingle().saveData("mFileOutputStream is Err");
							Thread.sleep(100);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					RonLog2File.getSingle().saveData("write thread 被打断");
					break;
				}catch (IOException e) {
					e.printStackTrace();
					RonLog2File.getSingle().saveData("write thread 写数据出现异常:"+hashCode()+","+e.toString());
					break;
				}
			}
			// Reached when connAble falls, the thread is interrupted or a write fails; teardown
			// runs on this writer thread.
			destorySomeThing();//将资源 释放掉 
		}
	};

	/**
	 * Does not close streams itself: it interrupts the writer, whose loop breaks and calls
	 * destorySomeThing. If no writer is alive, only unregister runs.
	 */
	public void onDestroy() {
		RonLog2File.getSingle().saveData("主动调用onDesotry====");
		unregister();
		
		if(writeThread!=null && writeThread.isAlive()){
			writeThread.interrupt();
			writeThread=null;
		}
	}

	/**
	 * Shares its lock with connAccessory. connAble is cleared before the interrupts, so the read
	 * and polling loops see it false and stop instead of looping again.
	 */
	public synchronized void destorySomeThing() {

		connAble = false;
		if(readThread!=null && readThread.isAlive()){
			readThread.interrupt();
			readThread = null;
		}
		if(queryUsbDataThread!=null && queryUsbDataThread.isAlive()){
			queryUsbDataThread.interrupt();
			queryUsbDataThread=null;
		}

		if(mFileInputStream!=null){
			try {
				mFileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFileInputStream=null;
			RonLog2File.getSingle().saveData("资源被回收:========mFileInputStream;"+connAble);
		}

		if(mFileOutputStream!=null){

			try {
				mFileOutputStream.notify();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFileOutputStream=null;
			RonLog2File.getSingle().saveData("资源被回收:========mFileOutputStream;"+connAble);
		}

		if(mFileDescriptor!=null){
			try {
				mFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
				RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;"+e.toString());
			}
			mFileDescriptor=null;
			RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;"+connAble);
		}		
		// Clearing the accessory and, above, the descriptor lets a later connAccessory pass its
		// guard and open a new session.
		usbAccessory = null;

		if (gduUsbListener != null) {
			// Paired with openUsbModel in writeRun, so the listener sees one close for each
			// successful open.
			gduUsbListener.closeUsbModel();
		}

	}


	/**
	 * 读取飞机的数据
	 */
	private Runnable readRun = new Runnable() {

		@Override
		public void run() {
			int readLength = 0;
			// Holds bytes across reads so a packet split over several USB reads can still be put
			// together.
			GduDataQueue gduDataQueue = new GduDataQueue(4096*10);

			// Parsed command replies are passed on through the proxy's listener.
			receiverDataDispose.setOnGetGDUCMDDataListener(localProxyServer.onGetGDUCMDDataListener);

			// Two header patterns that findHead2 searches for in the buffered bytes.
			byte[] imakeId = new byte[]{(byte)0xff,(byte)0x5a};
			byte[] usbId = new byte[]{(byte)0xff,(byte)0xa5,(byte)0x5a,(byte)0xff};
			int idIndex2 = 0;


			FileOutputStream imgFile = null;
			// When isOpenTextEnvironment is set, every raw chunk read is also copied to a file for
			// debugging.
			if(UavStaticVar.isOpenTextEnvironment){
				try {
					imgFile = new FileOutputStream("/mnt/sdcard/gdu/test.txt");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			while (connAble) {
				try {
					if (mFileInputStream == null || !mFileInputStream.getFD().valid()) {
						Thread.sleep(100);
						continue;
					}

					readLength = mFileInputStream.read(readCacheBuffer);//阻塞方法
					// -1: the stream has ended, handled as a read error
					if (readLength < 0)
						throw new IOException("end of stream");
					if(UavStaticVar.isOpenTextEnvironment){
						if(imgFile!=null){
							imgFile.write(readCacheBuffer, 0, readLength);
						}
					}
					gduDataQueue.putData(readCacheBuffer, readLength);

					// Packets are taken while findHead2 returns a positive value, which
					// disposeData receives cast to byte; a null result means the packet is not
					// complete yet, so the loop waits for more bytes.
					idIndex2 = gduDataQueue.findHead2(imakeId, usbId);
					while(idIndex2 > 0 ){
						SagaImgData imgdata = receiverDataDispose.disposeData(gduDataQueue , (byte) idIndex2);
						if (imgdata == null) {
							break;
						}

						if (imgdata.isImgData) {//是图传数据
							localProxyServer.sendUsbData2Socket(imgdata.payLoad,imgdata.msgLength, true);//将数据包写进  Socket 中
						}else{
							receiverDataDispose.disposeCmdData(imgdata);//处理指令数据
						}
						idIndex2 = gduDataQueue.findHead2(imakeId, usbId);
					}
					// 找到包头但数据包尚不完整
					if (idIndex2 > 0) {
						System.out.println("发现长度不够0-0");
					}
				} catch (IOException e) {
					e.printStackTrace();
					RonLog2File.getSingle().saveData("SagaUsb==ReadRun1:"+e.toString());
					// The accessory is gone: the write thread, once interrupted, tears the link down.
					Thread writer = writeThread;
					if (writer != null)
						writer.interrupt();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					RonLog2File.getSingle().saveData("SagaUsb==ReadRun2:"+e.toString());
				} 

			}
			if (imgFile != null) {
				try {
					imgFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RonLog2File.getSingle().saveData("SagaUsb==IsOver:"+connAble);

		}
	};


	/**
	 * The listener is set before the query is queued, so it is in place when the reply is parsed.
	 */
	public void getCOMII_Version(OnGetCOMII_VersionListener comiiVersionListener){
		receiverDataDispose.setOnGetCOMII_versionListener(comiiVersionListener);
		byte[] sends = sendDataDispose.queryCOMIIVersion();
		sendQueue.offer(sends);
	}
	public void sendfrequencyID2Remote(byte[] frequencyId){
		byte[] sends = sendDataDispose.sendfrequencyID2Remote(frequencyId);
		sendQueue.offer(sends);
	}
	public void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus){
		receiverDataDispose.setOnGetSkyModelStatusCb(onGetSkyModelStatus);
		byte[] sends = sendDataDispose.querySkyModelCurrentStatus();
		sendQueue.offer(sends);
	}

	
	public void notifyRemoteReverse(boolean needReverse) {
		byte[] sends;
		sends = sendDataDispose.notifyRemoteReverse();
		sendQueue.offer(sends);
	}
	
	private final int SPACE_QUERYIMGDATA =20 ;// 查询间隔 ms

	private Runnable queryImgDataRun = new Runnable() {

		@Override
		public void run() {
			// Both query arrays are built once and offered again each time. contains compares
			// arrays by identity, so a query is skipped only while this same array is still
			// waiting in the queue.
			byte[] ImgDataSends = sendDataDispose.queryUsbUserData();
			byte[] bufisFormat = sendDataDispose.queryIMGStatus();//查询 图传 数据是否饱和

			while(connAble){
				if (!sendQueue.contains(ImgDataSends)) {
					sendQueue.offer(ImgDataSends);
				}

				sendCount ++;
				// With 20 ms ticks, the check first passes at sendCount 51 (51 × 20 = 1020 >
				// 1000), so the status query goes out about once per second.
				if( sendCount* SPACE_QUERYIMGDATA > 1000){

					if (!sendQueue.contains(bufisFormat)) {
						sendQueue.offer(bufisFormat);//查询 图传 是否饱满 单位  20 ms * 50 
					}
					sendCount =0;
				}
				try {
					Thread.sleep(SPACE_QUERYIMGDATA);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Tick counter used only by the polling thread.
	 */
	private int sendCount;

	/**
	 * 直接通过 USB 发送数据
	 */
	public boolean sendFileDataByUsb(byte[] file , int length) {

		byte[] sends = sendDataDispose.createSagaUsbData((short)0x90, file,length);
		
		try {
			if (mFileOutputStream == null) {
				return false;
			}
			mFileOutputStream.write(sends);
			mFileOutputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same direct write as sendFileDataByUsb, but the data is wrapped with gduData2ImgData, as
	 * proxy data is, instead of createSagaUsbData with type 0x90.
	 */
	public boolean sendFileDataByUsb2(byte[] file , int length) {

		byte[] sends = sendDataDispose.gduData2ImgData(file,length);
		
		try {
			if (mFileOutputStream == null) {
				return false;
			}
			mFileOutputStream.write(sends);
			mFileOutputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
