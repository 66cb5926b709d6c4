/*
 * Manages a USB accessory link to a remote controller. It finds the first attached accessory, asks
 * for permission through a broadcast when needed, then opens it on a writer thread that drains a
 * bounded queue to the output stream and starts a reader thread that hands each chunk to the
 * subclass parser. Data from the local proxy server is converted by sendDataDispose and queued,
 * and data read from USB reaches the proxy through receiverDataDispose. The volatile connAble flag
 * gates queueing and both loops. destorySomeThing clears it and closes the streams, and onDestroy
 * unregisters and interrupts the writer, which then runs that teardown.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.usb.saga.LocalProxyServer;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.remotecontrol.usb.saga.OnGetSkyModelStatus;
import com.evralix.remotecontrol.usb.saga.SagaAccessoryReceiver;
import com.evralix.util.logs.RonLog2File;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BaseAccessory {
    private UsbManager      mUsbManager;
    protected BaseUsbSendDataDispose sendDataDispose;
    protected LinkedBlockingQueue<byte[]> sendQueue;
    private Thread                      writeThread;
    private Thread                      readThread;
    private Context context;

    private byte[] readCacheBuffer;

    private UsbAccessory usbAccessory;
    private ParcelFileDescriptor mFileDescriptor;
    private FileOutputStream mFileOutputStream;
    private FileInputStream mFileInputStream;
    private SagaAccessoryReceiver sagaAccessoryReceiver;
    protected LocalProxyServer   localProxyServer;
    private OnGDUUsbListener gduUsbListener;

    protected BaseUsbReceiverDataDispose  receiverDataDispose;
    protected volatile boolean connAble;//true是usb已连接可用
    /**
     * Set when a permission request is sent and cleared in onConnDevice; while it is true, both
     * beginConnectDevice and connAccessory return without doing anything.
     */
    private boolean isRequestingPermission;//true是正在请求权限

    //遥控器usb类型
    protected RCUSBType rcusbType;
    public RCUSBType getRcusbType() {
        return rcusbType;
    }

    public BaseAccessory(Context context){
        this.context = context;
        sagaAccessoryReceiver = new SagaAccessoryReceiver();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Bounded at 128 packets; sendData2Usb uses offer, so a full queue drops new packets
        // instead of blocking the caller.
        sendQueue = new LinkedBlockingQueue<>(128);
        // One 8 KiB buffer reused by every read, so the array passed to parseUsbData holds valid
        // data only until the next read.
        readCacheBuffer = new byte[1024 * 8];
        localProxyServer = new LocalProxyServer();
        // Registers the receiver and starts the proxy server right away, so each instance needs a
        // later unregister or onDestroy to undo both.
        registerReceiver();
    }


    /**
     * 设置usb开的监听
     */
    public void setOnGDUUsbListener(OnGDUUsbListener onGDUUsbListener){
        this.gduUsbListener = onGDUUsbListener;
    }

    /**
     * 开始连接usb设备
     */
    public void beginConnectDevice(){
        // Skips when a link is already up or a permission reply is still pending.
        if(connAble || isRequestingPermission){
            return;
        }

        UsbAccessory[] usbAccessories = mUsbManager.getAccessoryList();

        if (usbAccessories != null && usbAccessories.length > 0) {
            // Only the first accessory is tried; connAccessory then rejects it unless its model
            // matches a supported remote.
            connAccessory(usbAccessories[0]);
        }
    }

    private SagaAccessoryReceiver.OnReceiverListener onReceiverListener = new SagaAccessoryReceiver.OnReceiverListener(){
        @Override
        public void onConnDevice(){
            UsbAccessory[] accessories = mUsbManager.getAccessoryList();
            RonLog2File.getSingle().saveData("获取到权限的反馈，开始连接:" + (accessories == null));
            // Cleared before connAccessory runs, because connAccessory returns early while this
            // flag is true.
            isRequestingPermission = false;//权限请求已返回
            if (accessories != null && accessories.length > 0) {
                connAccessory(accessories[0]);
            }
        }

        @Override
        public void onDisConn(){
            // A disconnect runs the full onDestroy path, which also unregisters the receiver and
            // stops the proxy server.
            onDestroy();
        }
    };

    public void registerReceiver(){
        sagaAccessoryReceiver.setOnReceiverListener(onReceiverListener);
        IntentFilter filter = new IntentFilter("com.android.gdu.saga.USB_PERMISSION");//获取权限的动作的字段
        context.registerReceiver(sagaAccessoryReceiver, filter);
        localProxyServer.beginWork();//启动本地代理服务
        localProxyServer.setOnGetNeed2UsbDataListener(onGetNeed2UsbDataListener);
    }

    private LocalProxyServer.OnGetNeed2UsbDataListener onGetNeed2UsbDataListener = new LocalProxyServer.OnGetNeed2UsbDataListener() {
        @Override
        public void onGetNeed2UsbData(byte[] data, int length) {
            //将gdu数据转成图传数据后发往usb
            byte[] imgCMDData = sendDataDispose.gduData2ImgData(data, length);
            // Dropped without error when no link is up, since sendData2Usb checks connAble.
            sendData2Usb(imgCMDData);
        }
    };

    protected void sendData2Usb(byte[] data){
        if(!connAble)
            return;

        // The boolean result of offer is ignored, so a packet offered to a full queue is lost.
        sendQueue.offer(data);
    }

    public void unregister(){
        context.unregisterReceiver(sagaAccessoryReceiver);
        localProxyServer.stopWork();

    }

    //连接usb设备，成功后启动write线程，read线程在write线程里面启动
    private synchronized void connAccessory(UsbAccessory usbAccessory){

        // A non-null mFileDescriptor means the accessory is already open; the method is
        // synchronized so two callers cannot both pass this check.
        if(usbAccessory == null || mFileDescriptor != null || isRequestingPermission){
            return ;
        }

        String accName = usbAccessory.getModel();
        // Only the RC_SAGA and RC_Z4B model strings are accepted; any other model is logged and
        // ignored.
        if(!accName.equals(RCUSBType.RC_SAGA.getModelStr()) && !accName.equals(RCUSBType.RC_Z4B.getModelStr())){
            RonLog2File.getSingle().saveData("连接的设备不对:" + usbAccessory.getModel());
            return;
        }

        // Stored so that writeRun, which runs later on its own thread, knows which accessory to
        // open.
        this.usbAccessory = usbAccessory;
        boolean perm = mUsbManager.hasPermission(usbAccessory);
        if (!perm) {
            // 下面这个方法对应的广播就是SagaAccessoryReceiver处理的
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.gdu.saga.USB_PERMISSION"), 0);
            mUsbManager.requestPermission(usbAccessory, permissionIntent);
            isRequestingPermission = true;
        } else {
            //创建writeTread，readThread在writeThread里面
            RonLog2File.getSingle().saveData("开始工作========：" + connAble);
            // Keeps at most one live writer thread, which also owns starting the reader.
            if(writeThread == null || !writeThread.isAlive()) {
                writeThread = new Thread(writeRun);
                writeThread.start();
            }
        }

    }

    /**
     * Hook run on the writer thread after the streams are open and the reader has started, but
     * before the queue is cleared and the send loop begins.
     */
    protected abstract void methodOnSendData2USB();

    private Runnable writeRun = new Runnable() {
        @Override
        public void run() {
            // The accessory is opened on the writer thread, not on the caller's thread.
            mFileDescriptor = mUsbManager.openAccessory(usbAccessory);
            if (mFileDescriptor == null) {
                RonLog2File.getSingle().saveData("打开openAccessory usbAccessory 失败");
                return;
            }
            mFileInputStream = new FileInputStream(
                    mFileDescriptor.getFileDescriptor());
            mFileOutputStream = new FileOutputStream(mFileDescriptor
                    .getFileDescriptor());

            if(mFileOutputStream == null || mFileInputStream == null){
                RonLog2File.getSingle().saveData("mFileOutputStream mFileInputStream 失败");
                try {
                    mFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mFileDescriptor = null;
                return;
            }

            //先写入一个字节，测试设备是否可写
            byte[] dataTest = new byte[3];
            try{//usb writeData test
                mFileOutputStream.write(dataTest,0,1);
            }catch (Exception e){
                destorySomeThing();
                RonLog2File.getSingle().saveData("遇到假的设备=====");
                return ;
            }

            // Must be set before the reader starts, because the read loop exits immediately while
            // connAble is false.
            connAble = true;
            RonLog2File.getSingle().saveData("开始工作==002：" + connAble + "," + this.hashCode());

            //启动读线程
            if(readThread != null && readThread.isAlive()){
                readThread.interrupt();
                readThread = null;
            }

            if(readThread == null || !readThread.isAlive()) {
                readThread = new Thread(readRun);
                readThread.start();
            }

            //视具体情况决定实现（有些可以不需要）
            methodOnSendData2USB();

            if(gduUsbListener != null){
                gduUsbListener.openUsbModel();
            }

            // Drops every packet queued up to this point, including any offered during the hook or
            // listener calls above.
            sendQueue.clear();


            while (connAble) {
                byte[] usbSendData = null;
                try {
                    // The 2-second timeout lets an idle loop recheck connAble, so teardown from
                    // another thread ends it within about 2 seconds.
                    usbSendData = sendQueue.poll(2000, TimeUnit.MILLISECONDS);
                    if(usbSendData == null)
                        continue;

                    // An invalid descriptor skips the packet just taken from the queue, then
                    // sleeps 100 ms and retries the loop.
                    if(mFileOutputStream == null || !mFileOutputStream.getFD().valid()){
                        RonLog2File.getSingle().saveData("mFileOutputStream is Err");
                        Thread.sleep(100);
                        continue;
                    }
                    mFileOutputStream.write(usbSendData);
                    mFileOutputStream.flush();
                }catch (InterruptedException e){
                    e.printStackTrace();
                    RonLog2File.getSingle().saveData("write thread 被打断");
                    // Interrupting from onDestroy ends the loop here, and cleanup follows.
                    break;
                }catch (IOException e1){
                    e1.printStackTrace();
                    RonLog2File.getSingle().saveData("write thread 写数据出现异常:" + this.hashCode() + "," + e1.toString());
                    break;
                }

            }

            // Every way out of the loop ends here, so the streams and descriptor are always
            // released when the writer finishes.
            destorySomeThing();
        }

    };


    /**
     * Unregisters first, then interrupts the writer; its blocked poll throws InterruptedException,
     * the loop breaks and destorySomeThing runs on that thread.
     */
    public void onDestroy(){
        RonLog2File.getSingle().saveData("主动调用onDesotry====");
        unregister();

        if(writeThread != null && writeThread.isAlive()) {
            writeThread.interrupt();//在接到外部调用结束
            writeThread = null;
        }
    }

    /**
     * Clears connAble first so both loops stop, then closes input, output and descriptor, each in
     * its own try, so a failing close does not skip the rest.
     */
    public synchronized void destorySomeThing() {
        connAble = false;

        if(readThread != null && readThread.isAlive()) {
            readThread.interrupt();
            readThread = null;
        }

        if (null != mFileInputStream) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileInputStream;" + connAble);
        }

        if (null != mFileOutputStream) {
            try{
                mFileOutputStream.notify();
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileOutputStream = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileOutputStream;" + connAble);
        }

        if (null != mFileDescriptor) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + e.toString());
            }
            mFileDescriptor = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + connAble);
        }

        // With usbAccessory and mFileDescriptor both null, a later connAccessory call can open a
        // new link.
        usbAccessory = null;
        if(gduUsbListener != null){
            gduUsbListener.closeUsbModel();
        }

    }




    /**
     * 解析从usb读到的数据
     * @param usbData
     * @param length
     *
     */
    protected abstract void parseUsbData(byte[] usbData, int length);

    /**
     * @param onGetCOMII_VersionListener 获取版本号
     */
    public abstract void getCOMII_Version(OnGetCOMII_VersionListener
                                                  onGetCOMII_VersionListener);


    /**
     * 发送频点ID到遥控器
     * @param index 频点ID
     */
    public abstract void sendfrequencyID2Remote(byte[] index);


    /**
     * 查询飞行器当前状态机
     * onGetSkyModelStatus
     */
    public abstract void querySkyModelCurrentStatus(
            final OnGetSkyModelStatus onGetSkyModelStatus);

    public abstract void notifyRemoteReverse(boolean normal2Reverse);

    /**
     * 通过usb发送文件数据
     *
     * @param data
     * @param length
     */
    public abstract boolean sendFileDataByUsb(byte[] data, int length);

    /**
     * 通过usb发送文件数据
     *
     * @param data
     * @param length
     */
    public abstract boolean sendFileDataByUsb2(byte[] data, int length);


    private Runnable readRun = new Runnable() {
        @Override
        public void run() {
            int length = 0;

            // Routes GDU command data produced by the receive handler to the local proxy server.
            receiverDataDispose.setOnGetGDUCMDDataListener(localProxyServer.onGetGDUCMDDataListener);
            while (connAble) {
                try {
                    // Waits in 100 ms steps until the input stream exists and its descriptor is
                    // valid.
                    if(mFileInputStream == null || !mFileInputStream.getFD().valid()){
                        Thread.sleep(100);
                        continue;
                    }

                    // read blocks until data arrives. It returns up to 8192 bytes, or -1 at end of
                    // stream, which is handled as a read error.
                    length = mFileInputStream.read(readCacheBuffer);
                    if (length < 0)
                        throw new IOException("end of stream");
                    // Passes the shared buffer with the byte count of this read; for example, a
                    // 64-byte read gives length 64 and leaves the rest of the 8192 bytes stale.
                    parseUsbData(readCacheBuffer, length);
                }catch(IOException ex){
                    ex.printStackTrace();
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun1:" + ex.toString());
                    // The accessory is gone: the write thread, once interrupted, tears the link
                    // down.
                    Thread writer = writeThread;
                    if (writer != null)
                        writer.interrupt();
                    break;
                }catch (InterruptedException e1){
                    e1.printStackTrace();
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun2:" + e1.toString());
                }

            }
            RonLog2File.getSingle().saveData("SagaUsb==IsOver:" + connAble);

        }

    };

    /**
     * 快速发送数据到Usb设备，不经过发送队列，发送失败就放弃，不再重发
     *
     * @param usbData
     * @param length
     *
     * @return 是否发送成功
     */
    protected boolean quickSendData2USB(byte[] usbData, int length) {
        // Writes all of usbData on the caller's thread, bypassing the queue; a missing stream or
        // any exception returns false.
        try {
            if (null == mFileOutputStream)
                return false;

            mFileOutputStream.write(usbData);
            mFileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


}
