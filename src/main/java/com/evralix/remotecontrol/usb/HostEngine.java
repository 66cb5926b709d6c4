/*
 * Bridges a USB device to local UDP sockets. connectDevice looks for a device with one of the
 * listed vendor IDs and asks for permission if it needs to; once permission is granted, the
 * broadcast receiver calls connectDevice again. With permission, findEndpoints opens the device
 * and sorts its endpoints by number. After that, one thread forwards raw bulk reads from epIn to
 * the image UDP port, another unpacks framed user-data replies from epIn_Data and sends them to
 * the data UDP port, and a timer polls the device for user data. Outgoing data is framed by
 * arlinkMakeUpProtocol. UsbStatus is the shared switch every loop checks, and MyHandler turns
 * connect and disconnect events into toasts, global settings and listener calls.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class HostEngine {
    private static final String TAG = "HostEngine";
    private static final String ACTION_USB_PERMISSION = "com.evralix.device.USB_PERMISSION";
    public UsbDevice mUsbDevice = null;
    private Context mContext;
    private UsbManager mUsbManager;
    /**
     * Set in findEndpoints from the IN endpoint numbered 3.
     */
    private UsbEndpoint epIn_M_Data;
    /**
     * IN endpoint numbered 8 or 4; read only by the receive thread for framed user-data replies.
     */
    private UsbEndpoint epIn_Data;
    /**
     * IN endpoint numbered 6; its bulk reads are forwarded unchanged by captureUsbStream.
     */
    private UsbEndpoint epIn;
    /**
     * OUT endpoint numbered 1; every write in this class goes through it.
     */
    private UsbEndpoint epOut;
    private BlockingQueue<byte[]> sendQueue;
    private int USB_CONNECTED = 0;
    private int USB_DISCONNECT = 1;
    /**
     * Read by all worker threads and the timer. Only findEndpoints sets it to connected and only
     * closeDevice sets it back.
     */
    private int UsbStatus = USB_DISCONNECT;
    private OnGDUUsbListener mOnUsbListener;
    /**
     * Number of interfaces copied into mInterfaceArray; closeDevice releases that many.
     */
    private int interfaceCount = 0;

    /**
     * Carries the raw stream from epIn to the local image port.
     */
    private DatagramChannel mDatagramChannel;
    /**
     * Carries unpacked user-data packets to the local data port.
     */
    private DatagramChannel mDatagramChannel_data;

    private Thread readUsbThread;
    private Thread writeUsbThread;
    private Thread revDataThread;
    private FileOutputStream out = null;

    /**
     * True while a permission request is outstanding, so repeated connectDevice calls do not
     * register the receiver twice.
     */
    private boolean requestPermissioning = false;

    private static HostEngine instance;
    private UsbInterface mInterface;
    private UsbDeviceConnection mDeviceConnection;
    private HostLocalProxy localProxy;

    /**
     * Lazily creates one shared engine; later calls ignore their context and return the first
     * engine.
     */
    public static HostEngine getInstance(Context context) {
        if (instance == null) {
            instance = new HostEngine(context);
        }
        return instance;
    }

    public HostEngine(Context context) {
        mContext = context;
        mUsbDevice = null;
        // A no-argument Handler binds to the current thread's Looper, so the engine must be built
        // on a thread that has one. Connection messages are then handled there.
        mHandler = new MyHandler();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // The channels are opened on another thread, so they can still be null for a short time
        // after construction; the senders check for that or fall into their catch blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDatagramChannel = DatagramChannel.open();
                    mDatagramChannel.configureBlocking(false);
                    mDatagramChannel_data = DatagramChannel.open();
                    mDatagramChannel_data.configureBlocking(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }).start();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String currentTime = sdf.format(new Date());
        String savePath;

        savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SavedFile_" + currentTime + ".264";
    }

    public void setOnUsbListener(OnGDUUsbListener onUsbListener) {
        mOnUsbListener = onUsbListener;
    }

    /**
     * Safe to call repeatedly. Device setup runs only while no device is held, and each worker is
     * started only if it is not already running.
     */
    public void connectDevice() {
        if (mUsbDevice == null) {
            Log.e(TAG, "------connect to Device------");
            usbDevicesInit();

            // Sends only if usbDevicesInit just reached the connected state; while permission is
            // pending, the status is still disconnected and nothing is written.
            setVideoStart();
        }

        // This also runs while permission is still pending. captureUsbStream then returns at once
        // because there is no connection, and the call made from the permission receiver starts it
        // again since the thread is no longer alive.
        if (readUsbThread == null || !readUsbThread.isAlive()) {
            readUsbThread = new Thread(readUsbRunnable);
            readUsbThread.start();


            // cmdTimer is never cleared, so the polling timer is created once and keeps ticking
            // across disconnects. Each tick sends only while connected.
            if (cmdTimer == null)
                startLoopQueryUserData();
            startRevDataThread();
        }

    }

    private Runnable readUsbRunnable = new Runnable() {
        @Override
        public void run() {
            captureUsbStream();
        }
    };

    public void closeDevice() {
        Log.e(TAG, "Detecting the usb remove " + UsbStatus + "    " + interfaceCount);

        synchronized (this) {
            // Does nothing unless connected, so a second call, or a call before any connection, is
            // harmless.
            if ((USB_CONNECTED == UsbStatus)) {
                Message msg = mHandler.obtainMessage();
                msg.what = 100;
                mHandler.sendMessage(msg);

                // Setting the status before releasing the interfaces makes the read loop, the
                // receive thread and the timer stop touching the connection on their next check.
                UsbStatus = USB_DISCONNECT;

                for (int i = 0; i < interfaceCount; i++) {
                    int retry = 0;

                    Log.e(TAG, "Detecting the usb remove   check " + i);


                    if (mDeviceConnection != null) {
                        boolean rst = mDeviceConnection.releaseInterface(mInterfaceArray[i]);
                        Log.e(TAG, "releaseInterface result is:" + rst);
                    }
                }
                for (int i = 0; i < interfaceCount; i++) {
                    mInterfaceArray[i] = null;
                }


                if (mDeviceConnection != null) {
                    mDeviceConnection.close();

                }
                mDeviceConnection = null;
                mUsbDevice = null;
                // A listener must be set, and message 101 must already have created localProxy,
                // before a connected engine is closed.
                mOnUsbListener.closeUsbModel();
                localProxy.onDestory();

                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }
    }

    private byte[] sendBuf = new byte[1024];
    /**
     * Owned by the capture thread alone; 4096 bytes is the most taken from one bulk read.
     */
    private byte[] receiveBuf = new byte[1024 * 4];

    private void captureUsbStream() {

        int dataLen = 0;
        int dataLen_1 = 0;

        if (mDeviceConnection == null) {
            Log.e(TAG, "mDeviceConnection == null");
            return;
        }

        // Loops until closeDevice flips the status. Each pass blocks for at most the 300 ms
        // transfer timeout.
        while (USB_CONNECTED == UsbStatus) {
            try {
                // bulkTransfer returns the byte count or a negative value on timeout or error, so
                // only real data is forwarded.
                dataLen = mDeviceConnection.bulkTransfer(epIn, receiveBuf, receiveBuf.length, 300);

                if ((dataLen > 0) && (mDatagramChannel != null)) {
                    mDatagramChannel.send(ByteBuffer.wrap(receiveBuf, 0, dataLen), new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_IMG_PORT));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Capture usb stream error!!!");
            }
        }
    }


    private void usbDevicesInit() {


        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            return;
        }

        Log.i(TAG, "usb设备1：" + mUsbManager.toString());
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.i(TAG, "usb设备：" + deviceList.size());
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            // get usb device
            UsbDevice device = deviceIterator.next();
            // The loop has no break: when several devices match and all have permission, the last
            // one iterated is kept.
            if (device.getVendorId() == 0
                    || device.getVendorId() == 1204
                    || device.getVendorId() == 2385
                    || device.getVendorId() == 1155
                    || device.getVendorId() == 0xAAAA
            )
            {
                mUsbDevice = device;
                if (!mUsbManager.hasPermission(mUsbDevice)) {
                    // A request is already pending, so this call leaves and waits for the
                    // receiver.
                    if (requestPermissioning) {
                        return;
                    }
                    requestPermissioning = true;

                    mContext.registerReceiver(mPermissionReceiver,
                            new IntentFilter(ACTION_USB_PERMISSION));

                    PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);

                    mUsbManager.requestPermission(mUsbDevice, pi);
                    // Returns before findEndpoints; the connection is made only when the receiver
                    // calls connectDevice after a grant.
                    return;
                } else {
                    Log.i(TAG, "找到设备");
                }

            }
        }
        // Also reached when nothing matched; findEndpoints then returns on the null device.
        findEndpoints();
    }

    UsbInterface[] mInterfaceArray = new UsbInterface[5];

    /**
     * Opens the chosen device, marks it connected, and assigns the four endpoint fields by
     * direction and endpoint number.
     */
    private void findEndpoints() {
        if (mUsbDevice == null) {
            Log.i(TAG, "没有找到设备");
            return;
        }
        interfaceCount = mUsbDevice.getInterfaceCount();
        if (interfaceCount < 1) {
            return;
        }
        // The array has five slots, so the device is expected to expose no more than five
        // interfaces.
        for (int i = 0; i < interfaceCount; i++) {
            mInterfaceArray[i] = mUsbDevice.getInterface(i);
        }
        if (mInterfaceArray[0] != null) {
            UsbDeviceConnection connection = null;
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connection = mUsbManager.openDevice(mUsbDevice);
                if (connection == null) {
                    return;
                }
                mDeviceConnection = connection;
                // The connected state and message 101 come before the endpoints are assigned.
                // Readers and writers started in the meantime may still see null endpoints until
                // the loop below finishes.
                UsbStatus = USB_CONNECTED;

                Message msg = mHandler.obtainMessage();
                msg.what = 101;
                mHandler.sendMessage(msg);

                for (int i = 0; i < interfaceCount; i++) {
                    // Passing true lets Android detach a kernel driver to claim the interface.
                    // Interfaces that cannot be claimed are skipped, and their endpoints stay
                    // unassigned.
                    if (!connection.claimInterface(mInterfaceArray[i], true)) {
                        continue;
                    }
                    int endpointNum = mInterfaceArray[i].getEndpointCount();
                    for (int index = 0; index < endpointNum; index++) {
                        UsbEndpoint ep = mInterfaceArray[i].getEndpoint(index);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            // getEndpointNumber drops the direction bit, so the IN endpoint logged
                            // as address 0x83 is matched here as 3.
                            if (ep.getEndpointNumber() == 0x6) {

                                Log.e(TAG, "epIn -----------------");
                                epIn = ep;
                            } else if (ep.getEndpointNumber() == 0x8 || ep.getEndpointNumber() == 4) {
                                epIn_Data = ep;
                            } else if (ep.getEndpointNumber() == 0x03) {
                                epIn_M_Data = ep;
                                Log.e("Ar8020Control", "##############   Endpotint 0x83");
                            } else {
                                continue;
                            }
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            if (ep.getEndpointNumber() == 0x1) {

                                epOut = ep;
                            } else {
                                continue;
                            }
                        }

                    }
                }

            } else {
                Log.e(TAG, "没有权限");
            }
        } else {
            Log.i(TAG, "没有找到接口");
        }
    }

    /**
     * 周期性查询用户数据，arlink上查询用户数据的命令是0x85
     */
    private static Object lockDataObject = new Object();
    /**
     * Created once by connectDevice and never cancelled in this class.
     */
    Timer cmdTimer = null;

    private void startLoopQueryUserData() {
        cmdTimer = new Timer();
        final TimerTask cmdTask = new TimerTask() {
            @Override
            public void run() {
                int ret = -1;
                // With no payload this is the 10-byte frame FF 5A 85 00 01 00 00 00 00 00.
                byte[] pack = arlinkMakeUpProtocol(0X85, (byte) 0x01, (byte) 0, null, 0);
                try {
                    if ((USB_CONNECTED == UsbStatus)) {
                        // Shares lockDataObject with sendData2USB, so a poll and a data write
                        // never overlap on epOut.
                        synchronized (lockDataObject) {
                            ret = mDeviceConnection.bulkTransfer(epOut, pack, pack.length, 1000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first poll runs after 14 ms, then one runs every 40 ms measured from the previous
        // run.
        cmdTimer.schedule(cmdTask, 14, 40);//每秒25次
    }

    /**
     * 接收数据线程
     */
    private byte[] packRevData = new byte[512];

    private void startRevDataThread() {
        // One receiver for the life of the engine: it outlasts a disconnect and serves the next
        // connection, so a reconnect starts no second one on the same endpoint and buffer.
        if (revDataThread != null && revDataThread.isAlive())
            return;
        revDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int len = -1;
                // This thread never exits on its own; while disconnected it polls every 10 ms. An
                // error costs only the packet it happened on.
                while (true) {
                    try {
                        // While the endpoint is missing or the link is down, the loop sleeps
                        // instead of spinning.
                        if ((USB_CONNECTED == UsbStatus) && (epIn_Data != null)) {
                            len = mDeviceConnection.bulkTransfer(epIn_Data, packRevData, packRevData.length, 200);
                            if (len >= 10) {
                                // The message ID is little-endian: bytes 2 and 3 of 85 00 give
                                // 0x0085.
                                int MsgID = ((packRevData[3] & 0xFF) << 8) + (packRevData[2] & 0xFF);
                                switch (MsgID) {
                                    case 0x0085:
                                    case 0X0087: {
                                        // A read of exactly 10 bytes is a bare header with no user
                                        // data.
                                        if (len <= 10) {//判断数据协议长度
                                            break;
                                        }
                                        if (packRevData[0] == (byte) 0xFF && packRevData[1] == 0x5A) {
                                            //是arlink协议
                                            int userDataLen = ((packRevData[7] & 0xFF) << 8) + (packRevData[6] & 0xFF);
                                            // the user data must lie within what was read
                                            if (userDataLen <= 0 || userDataLen > len - 10)
                                                break;
                                            byte[] userDataArray = new byte[userDataLen];
                                            System.arraycopy(packRevData, 10, userDataArray, 0, userDataLen);//去掉协议10字节
                                            // Byte 1 is read signed here but unsigned in the loop
                                            // below. A payload longer than one sub-packet (its
                                            // length byte plus 4) is split; a length byte of 0x80
                                            // or above always takes the splitting path.
                                            if (userDataLen - 4 > userDataArray[1]) {
                                                // 多个0x55开头的子包，逐个拆分发送
                                                byte[] tempDataArray = userDataArray;
                                                // Example: 55 02 a b c d 55 01 x y z has userDataLen
                                                // 11, and 11 - 4 > 2. Six bytes are sent, then five,
                                                // and the loop stops on the empty remainder. Bytes
                                                // left after a non-0x55 start are dropped.
                                                while (tempDataArray.length > 1 && tempDataArray[0] == 0x55) {
                                                    // Example: 55 02 a b c d gives packLen 6, and the
                                                    // next sub-packet starts at index 6. The length
                                                    // byte is unsigned.
                                                    int packLen = (tempDataArray[1] & 0xFF) + 4;

                                                    if (tempDataArray.length < packLen) {
                                                        Log.e(TAG, "丢弃残缺包");
                                                        break;
                                                    }


                                                    mDatagramChannel_data.send(ByteBuffer.wrap(tempDataArray, 0, packLen), new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT));


                                                    // Copies the unsent tail into a fresh array each
                                                    // pass.
                                                    byte[] tmp = new byte[tempDataArray.length - packLen];
                                                    System.arraycopy(tempDataArray, packLen, tmp, 0, tmp.length);
                                                    tempDataArray = tmp;

                                                }


                                            } else if (mDatagramChannel_data != null) {
                                                // A single sub-packet is forwarded as one datagram.
                                                mDatagramChannel_data.send(ByteBuffer.wrap(userDataArray, 0, userDataLen), new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT));

                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            Thread.sleep(10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        revDataThread.start();
    }

    /**
     * 发送数据
     */
    public void sendData2USB(byte[] sendBuf, int sendLen) {
        // 132 is message ID 0x84, carrying sendLen bytes of sendBuf.
        byte[] pack = arlinkMakeUpProtocol(132, (byte) 0x01, (byte) 0, sendBuf, sendLen);
        try {
            if ((USB_CONNECTED == UsbStatus)) {
                synchronized (lockDataObject) {
                    int dataLen = pack.length;
                    // The frame is zero-padded up to a multiple of 4 bytes. Example: 5 data bytes
                    // give a 15-byte frame, 15 % 4 = 3, so 1 byte is added and 16 are sent.
                    if (dataLen % 4 != 0) {
                        dataLen = dataLen + (4 - dataLen % 4);
                        byte[] userDataArray = new byte[dataLen];
                        Arrays.fill(userDataArray, (byte) 0);
                        System.arraycopy(pack, 0, userDataArray, 0, pack.length);
                        mDeviceConnection.bulkTransfer(epOut, userDataArray, userDataArray.length, 1000);
                    } else {
                        mDeviceConnection.bulkTransfer(epOut, pack, pack.length, 1000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 将字节数组转换成16进制打印字符串
     *
     * @param b byte[]
     * @return String
     */
    public static String BytesToHexString(byte[] b, int len) {
        // Example: bytes 0A FF with len 2 give "0A FF ", with a trailing space. len must not
        // exceed b.length.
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
     * ARLINK数据封包
     *
     * @param msgId
     * @param sumNum
     * @param curNum
     * @param dataArray
     * @param dataLen
     */
    private byte[] arlinkMakeUpProtocol(int msgId, byte sumNum, byte curNum, byte[] dataArray, int dataLen) {
        // Frame layout: bytes 0-1 are FF 5A, 2-3 the little-endian msgId, 4 sumNum, 5 curNum, 6-7
        // the little-endian dataLen, 8-9 the checksum, then the payload.
        byte[] pack = new byte[10 + dataLen];
        int pos = 0;
        int checkSum = 0;
        pack[pos++] = (byte) 0xff;//sch
        pack[pos++] = 0x5a;//sch
        pack[pos++] = (byte) (msgId & 0xff);//sch
        pack[pos++] = (byte) ((msgId >> 8) & 0xff);//sch
        pack[pos++] = sumNum;//sch
        pack[pos++] = curNum;//sch
        pack[pos++] = (byte) (dataLen & 0xff);
        pack[pos++] = (byte) ((dataLen >> 8) & 0xff);
        // With no payload the checksum bytes stay zero. A null array with a positive dataLen still
        // yields a frame with dataLen zero bytes.
        if ((dataArray == null) || (dataLen == 0)) {
            pack[pos++] = 0;
            pack[pos++] = 0;
        } else {
            for (int i = 0; i < dataLen; i++) {
                // Sums the payload bytes unsigned. Example: 01 FF sum to 0x0100, so byte 8 is 00
                // and byte 9 is 01.
                checkSum += dataArray[i] & 0xFF;
                pack[10 + i] = dataArray[i];
            }
            checkSum = checkSum & 0xFFFF;
            pack[8] = (byte) (checkSum & 0xFF);
            pack[9] = (byte) (checkSum >> 8 & 0xFF);
        }
        return pack;
    }

    private MyHandler mHandler = null;

    /**
     * Runs on the Looper of the thread that built the engine. Message 100 marks the link down, 101
     * marks it up and starts the local proxy, and 102 shows a size error carried in arg1.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Toast toast = null;
            try {
                switch (msg.what) {
                    case 100:

                        GlobalVariable.RC_usb_hadConn = 0;
                        // Switches the global connection type back to Wi-Fi when the USB link
                        // drops.
                        GlobalVariable.connType = ConnType.MGP03_WIFI;
                        toast = Toast.makeText(mContext, "AR8020 USB 断开连接！", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                        break;

                    //连接成功
                    case 101:

                        GlobalVariable.RC_usb_hadConn = 1;
                        GlobalVariable.connType = ConnType.MGP03_RC_USB;
                        toast = Toast.makeText(mContext, "AR8020 USB 已连接！", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();

                        mOnUsbListener.openUsbModel();

                        try {
                            // If this throws, localProxy keeps its previous value, and closeDevice
                            // later calls onDestory on it.
                            localProxy = new HostLocalProxy(HostEngine.this);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 102:
                        toast = Toast.makeText(mContext, "接收数据大小错误！" + msg.arg1, Toast.LENGTH_SHORT);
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
     * video开始命令
     */
    private void setVideoStart() {

        // Sends an 8-byte command whose first byte is 0x44, unframed and outside lockDataObject.
        // It is skipped while not connected.
        int len = -1;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0);
        data[0] = 0x44;

        try {
            if ((USB_CONNECTED == UsbStatus)) {

                len = mDeviceConnection.bulkTransfer(epOut, data, data.length, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * On a grant it clears mUsbDevice so that connectDevice reruns device setup, this time with
     * permission. On denial only the flag is cleared, and mUsbDevice keeps the device chosen in
     * usbDevicesInit.
     */
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Unregistering first allows the next request in usbDevicesInit to register again
            // without doubling up.
            mContext.unregisterReceiver(mPermissionReceiver);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                mUsbDevice = null;
                connectDevice();
            }
            // Cleared after connectDevice returns, which does not re-request permission once it
            // has been granted.
            requestPermissioning = false;
        }
    };

}
