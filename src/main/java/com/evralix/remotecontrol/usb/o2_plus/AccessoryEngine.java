/*
 * Bridges an Android USB accessory to local sockets. Once permission is granted, a writer thread
 * opens the accessory, starts a reader thread, and drains a shared send queue into the output
 * stream, while the reader dispatches each incoming frame. The create, data and stop methods only
 * build frames and queue them, so frames reach the device once the writer is running. Link IDs
 * that the device assigns in create-result frames are kept in static fields, and incoming data
 * frames are routed by matching their ID either to a TransferTcpSocket UDP port or to its HTTP
 * parser. The ConnAble flag ends both loops.
 */
package com.evralix.remotecontrol.usb.o2_plus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.ByteUtils;
import com.evralix.remotecontrol.usb.IAccessoryEngineCallBack;
import com.evralix.util.logs.RonLog;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Framed messages start with 0xFF 0x55, then a 2-byte length equal to the total size minus 4, then
 * a command byte, so the command sits at offset 4 in both directions.
 */
public class AccessoryEngine {
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbAccessory mAccessory = null;
    private ParcelFileDescriptor mParcelFileDescriptor;
    private FileDescriptor mFileDescriptor;
    private FileInputStream fileInputStream;
    private FileOutputStream fileOutputStream;
    /**
     * Loop condition for both the writer and reader threads. It is set true in connAccessory just
     * before the writer starts and false in stop.
     */
    private boolean ConnAble = false;
    private Thread readThread, writeThread;
    /**
     * Receives one read at a time. The reader treats each read as a single frame starting at
     * offset 0, so a frame is never reassembled across reads.
     */
    private byte[] readBuffer;
    private int readLength = 0;

    /**
     * Link type codes. createLink sends one, and the device echoes it at offset 5 of a
     * create-result frame to say which link the assigned ID belongs to.
     */
    public final byte AOALinked_CMD = 0x15;//通信通道
    public final byte AOALinked_IMG = 0x0b;//图传通道

    public final byte AOALinked_HTTP = 0x1F;

    public final byte AOALinked_UPDATE = 0x29;

    public final byte AOALinked_UpLoadFile = 0x33;

    /**
     * Link IDs assigned by the device, static so every instance shares them. The image sends check
     * for a value above 0 before sending.
     */
    public static int linked_ID = 0;
    public static int linked_ID_IMG = 0;

    public static int link_ID_UPADTE = 0;
    public static int linked_ID_HTTP = 0;

    public static int linked_ID_UpFile = 0;

    private static final String ACTION_ACCESSORY_DETACHED = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";
    private static final String ACTION_USB_PERMISSION = "com.evralix.o2.USB_PERMISSION";
    /**
     * Unbounded queue filled from any thread and drained only by the writer thread, so frames
     * queued before the accessory opens wait here.
     */
    private BlockingQueue<byte[]> sendQueue;
    private IAccessoryEngineCallBack iAccessoryEngineCallBack;
    /**
     * When true, ends the image retry loop in connIMGRun. connAccessory resets it and stop sets
     * it.
     */
    public static boolean HadGetIMGData = false;
    /**
     * Prevents stacking permission requests while one is pending; mPermissionReceiver clears it.
     */
    private boolean requestPermissioning;

    private TransferTcpSocket tcpSocket;

    public AccessoryEngine(Context context, UsbManager usbManager, IAccessoryEngineCallBack accessoryEngineCallBack) {
        this.mContext = context;
        this.iAccessoryEngineCallBack = accessoryEngineCallBack;
        this.mUsbManager = usbManager;
        sendQueue = new LinkedBlockingQueue<>();
        readBuffer = new byte[1024 * 100];
        transferBuffer = new byte[4096];
        cacheBuffer = new byte[1024 * 12];
        // If the constructor throws UnknownHostException, the error is only printed and tcpSocket
        // stays null.
        try {
            tcpSocket = new TransferTcpSocket(this);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first accessory in the list, ignoring any others, and tries to connect. A null
     * list leaves the engine unchanged.
     */
    public void onNewIntent(Intent intent) {
        // 默认选择第一个附件
        if (mUsbManager.getAccessoryList() != null) {
            mAccessory = mUsbManager.getAccessoryList()[0];
            connAccessory();
        }
    }

    public TransferTcpSocket getTcpSocket() {
        return tcpSocket;
    }

    /**
     * Without permission, registers the permission receiver, asks the system and returns; the
     * broadcast calls back in later. With permission, starts the writer thread unless one is still
     * alive, so repeated calls do not open the accessory twice.
     */
    private void connAccessory() {
        HadGetIMGData = false;
        if (mAccessory != null) {
            if (!mUsbManager.hasPermission(mAccessory)) {
                if (requestPermissioning) return;
                requestPermissioning = true;
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                mContext.registerReceiver(mPermissionReceiver, filter);
                // The system fills this broadcast with EXTRA_PERMISSION_GRANTED, which
                // mPermissionReceiver reads.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mUsbManager.requestPermission(mAccessory, pi);
                return;
            }
            if (writeThread != null && writeThread.isAlive()) {
                return;
            } else {
                this.ConnAble = true;
                writeThread = new Thread(writeRun);
                writeThread.start();
            }
        }
    }

    /**
     * Forwards the first getLength bytes of the packet to the command link as a data frame.
     */
    public void getDataFromTransferUdpSocket(DatagramPacket datagramPacket) {
        addDataWithNoHeader(datagramPacket.getData(), datagramPacket.getLength(), linked_ID);
    }

    /**
     * Resends a 4-byte zero payload on the image link once a second until HadGetIMGData becomes
     * true or the thread is interrupted. While no image link ID exists, it only sleeps.
     */
    public Runnable connIMGRun = new Runnable() {
        @Override
        public void run() {
            while (!HadGetIMGData) {
                if (linked_ID_IMG > 0)
                    addDataWithNoHeader(new byte[]{0, 0, 0, 0}, 4, linked_ID_IMG);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // modeSelectOpenImg ended the retries
                    return;
                }
            }
        }
    };

    public Thread thread_connIMG;

    /**
     * Starts the retry thread only once. modeSelectOpenImg and stop are the ways to end it, and
     * modeSelectOpenImg also clears the reference so a later call can start a new one.
     */
    public void connectImg() {
        if (thread_connIMG == null) {
            thread_connIMG = new Thread(connIMGRun);
            thread_connIMG.start();
        }
    }

    /**
     * Sends one 4-byte zero payload on the image link. The reader calls this as soon as the device
     * reports the image link ID.
     */
    public void openImg() {
        if (linked_ID_IMG > 0)
            addDataWithNoHeader(new byte[]{0, 0, 0, 0}, 4, linked_ID_IMG);
    }

    /**
     * Interrupts the retry thread, which the loop treats as a return, then sends the zero payload
     * once itself.
     */
    public void modeSelectOpenImg() {
        if (thread_connIMG != null) {
            thread_connIMG.interrupt();
            thread_connIMG = null;
        }
        if (linked_ID_IMG > 0)
            addDataWithNoHeader(new byte[]{0, 0, 0, 0}, 4, linked_ID_IMG);
    }

    private Runnable writeRun = new Runnable() {
        @Override
        public void run() {
            // Runs on the writer thread, keeping openAccessory and all writes off the caller's
            // thread. A null descriptor is reported as OpenAccessoryErr and ends the thread.
            mParcelFileDescriptor = mUsbManager.openAccessory(mAccessory);
            if (mParcelFileDescriptor == null) {
                if (iAccessoryEngineCallBack != null) {
                    iAccessoryEngineCallBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.OpenAccessoryErr);
                }
                return;
            }
            mFileDescriptor = mParcelFileDescriptor.getFileDescriptor();
            fileInputStream = new FileInputStream(mFileDescriptor);
            fileOutputStream = new FileOutputStream(mFileDescriptor);
            if (fileInputStream != null && fileOutputStream != null) {
                if (iAccessoryEngineCallBack != null) {
                    // Success is reported through the same onConnDeviceErr callback, using the
                    // ConnAccessorySuccess type.
                    iAccessoryEngineCallBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.ConnAccessorySuccess);
                }
                // The reader is started only after both streams exist, because readRun reads from
                // fileInputStream.
                if (readThread == null || !readThread.isAlive()) {
                    readThread = new Thread(readRun);
                    readThread.start();
                }
                try {
                    while (ConnAble) {
                        // The 2-second timeout lets the loop recheck ConnAble even when nothing is
                        // queued; a null result just loops again.
                        byte[] bytes = sendQueue.poll(2000, TimeUnit.MILLISECONDS);
                        RonLog.LogE("usb===send:" + (bytes == null));
                        if (bytes == null) continue;
                        // Each queued array is written whole, one write per queued frame.
                        fileOutputStream.write(bytes);
                        fileOutputStream.flush();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the loop ended through ConnAble, an interrupt during poll, or a
                    // write exception, so the descriptor is closed in every case.
                    try {
                        fileOutputStream.close();
                        fileInputStream.close();
                        mParcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (iAccessoryEngineCallBack != null) {
                    iAccessoryEngineCallBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.PutStreamIsNull);
                }
            }
        }
    };


    private int cachePosition, cacheStart;
    private byte[] transferBuffer, cacheBuffer;

    private int mark;
    private Runnable readRun = new Runnable() {
        @Override
        public void run() {
            cachePosition = 0;
            try {
                while (ConnAble) {
                    readLength = fileInputStream.read(readBuffer);
                    RonLog.LogE("USB==RECEIVER length;" + readLength);
                    // -1: the stream has ended, reported as a disconnect like a read error
                    if (readLength < 0)
                        throw new IOException("end of stream");
                    // too short for a command byte: nothing to dispatch
                    if (readLength < 5)
                        continue;
                    // Offset 4 is the command byte, after the two head bytes and the 2-byte
                    // length.
                    switch (readBuffer[0 + 4]) {
                        // Link-create result: offset 5 holds the link type code and offsets 6 to 9
                        // hold the assigned ID, which is stored in the matching static field. The
                        // callback receives the ID and type even for types not listed here.
                        case (byte) 0x81://链路创建结果
                            if (readBuffer[1 + 4] == AOALinked_CMD) {//CMD
                                linked_ID = ByteUtils.byte2Int(readBuffer, 2 + 4);
                            } else if (readBuffer[1 + 4] == AOALinked_IMG) {//IMG
                                linked_ID_IMG = ByteUtils.byte2Int(readBuffer, 2 + 4);
                                // Sends the first image payload at once, without waiting for the
                                // retry thread's next tick.
                                openImg();
                            } else if (readBuffer[1 + 4] == AOALinked_HTTP) {//HTTP
                                linked_ID_HTTP = ByteUtils.byte2Int(readBuffer, 2 + 4);
                            } else if (readBuffer[1 + 4] == AOALinked_UPDATE) {
                                link_ID_UPADTE = ByteUtils.byte2Int(readBuffer, 2 + 4);
                            } else if (readBuffer[1 + 4] == AOALinked_UpLoadFile) {
                                linked_ID_UpFile = ByteUtils.byte2Int(readBuffer, 2 + 4);
                            }
                            if (iAccessoryEngineCallBack != null) {
                                iAccessoryEngineCallBack.onCreateLinkResult(ByteUtils.byte2Int(readBuffer, 2 + 4), readBuffer[1 + 4]);
                            }
                            break;
                        case (byte) 0x91:
                            if (readBuffer[1 + 4] == (byte) 0x01) {
                            }
                            break;
                        // Link data: offsets 5 to 8 hold the link ID and the payload starts at
                        // offset 9, so shorter reads are dropped.
                        case (byte) 0x03://链路数据
                            if (readLength < 9) {
                                break;
                            }
                            int id = ByteUtils.byte2Int(readBuffer, 1 + 4);
                            RonLog.LogE("USB==RECEIVER:" + id + ",length;" + readLength);
                            // The command and update links forward everything after the 9-byte
                            // header, sized by the read length rather than the length field.
                            if (id == (linked_ID) || id == (link_ID_UPADTE)) {
                                tcpSocket.sendUsbData2UDP(readBuffer, 9, readLength - 9, GlobalVariable.UDP_SOCKET_PORT);
                            } else if (id == (linked_ID_IMG)) {
                                // The length field counts the 5 header bytes after it plus the
                                // payload. For example, a field of 1205 gives 1200 payload bytes,
                                // and the frame is dropped unless the read holds at least 1209
                                // bytes.
                                short dataLength = (short) (ByteUtils.byte2short(readBuffer, 2) - 5);
                                if (dataLength < 0 || dataLength > readLength - 9) {
                                    break;
                                }
                                tcpSocket.sendUsbData2UDP(readBuffer, 9, dataLength, GlobalVariable.UDP_SOCKET_IMG_PORT);
                            } else if (id == (linked_ID_HTTP)) {
                                // Same length rule as the image link, but the raw field is kept
                                // and 5 is subtracted at each use. The payload goes to the HTTP
                                // parser together with the current HTTP link ID.
                                short dataLength = ByteUtils.byte2short(readBuffer, 2);
                                if (dataLength - 5 < 0 || dataLength - 5 > readLength - 9) {
                                    break;
                                }
                                tcpSocket.parseHttpData(readBuffer, 9, dataLength - 5, linked_ID_HTTP);
                            } else if (id == (linked_ID_UpFile)) {
                            }
                            break;
                    }
                }
            } catch (IOException e) {
                // A read error or the end of the stream ends the reader and is reported as a
                // disconnect.
                e.printStackTrace();
                if (iAccessoryEngineCallBack != null) {
                    iAccessoryEngineCallBack.onDeviceDisconnected();
                }
            }
        }

    };


    ////////////////////////////附属板的权限获取///////////////////////////
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        // Unregisters itself first, because connAccessory registers it again for each request. On
        // a grant it retries connAccessory, which now passes the permission check;
        // requestPermissioning is cleared whether or not permission was granted.
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(mPermissionReceiver);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                connAccessory();
            requestPermissioning = false;
        }
    };

    private final BroadcastReceiver mDetachedReceiver = new BroadcastReceiver() {
        // Reports a disconnect only for the accessory-detached action and ignores other intents.
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_ACCESSORY_DETACHED.equals(intent.getAction()))
                iAccessoryEngineCallBack.onDeviceDisconnected();
        }
    };

    /**
     * The interrupt wakes the writer from poll at once, and clearing ConnAble keeps it from
     * looping again. HadGetIMGData is set so the retry loop also ends if the interrupt arrives
     * while it is not sleeping.
     */
    public void stop() {
        this.ConnAble = false;
        if (readThread != null)
            readThread.interrupt();
        if (writeThread != null)
            writeThread.interrupt();
        if (thread_connIMG != null) {
            HadGetIMGData = true;
            thread_connIMG.interrupt();
        }
    }

    public void onDestory() {
        stop();
    }

    /**
     * Sends the stop command before the start command, so the device always receives a stop first.
     * Both frames are just two bytes, with no length field.
     */
    public void beginAOA() {
        stopAoA();
        byte[] beginData = {(byte) 0xFF, 0x53};
        addData(beginData);
    }

    public void stopAoA() {
        byte[] beginData = {(byte) 0xFF, 0x54};
        addData(beginData);
        // -1 replaces the HTTP link ID, so incoming data frames stop matching the old ID.
        linked_ID_HTTP = -1;
    }

    /**
     * 创建UDP链路
     *
     * @param linkID 链路类型
     * @param port   端口
     */
    public void createLink(byte linkID, short port) {
        // Layout: bytes 0-1 head, 2-3 length 9 (13 minus 4), 4 command 0x01, 5 address mode, 6-9 a
        // fixed address, 10-11 port, 12 link type. The device answers with a 0x81 frame carrying
        // the new ID.
        int index = 0;
        byte[] createData;
        createData = new byte[13];
        createData[index++] = (byte) 0xFF;//USB HEAD
        createData[index++] = (byte) 0x55;//USB HEAD
        System.arraycopy(ByteUtils.short2byte((short) (createData.length - 4)), 0, createData, index, 2);
        index += 2;
        createData[index++] = (byte) 0x01;//CMD
        createData[index++] = (byte) 0x00;//地址模式为UDP
        createData[index++] = (byte) 0xC0;//地址
        createData[index++] = (byte) 0xA8;
        createData[index++] = (byte) 0x01;
        createData[index++] = (byte) 0x40;
        System.arraycopy(ByteUtils.short2byte(port), 0, createData, index, 2);
        index += 2;
        createData[index++] = linkID;
        addData(createData);
    }


    /**
     * 创建TCP链路
     *
     * @param linkID 链路类型
     * @param port   端口
     */
    public void createTcpLink(byte linkID, short port) {
        // Same 13-byte layout as createLink; only the address-mode byte differs (0x01).
        int index = 0;
        byte[] createData;
        createData = new byte[13];
        createData[index++] = (byte) 0xFF;//USB HEAD
        createData[index++] = (byte) 0x55;//USB HEAD
        System.arraycopy(ByteUtils.short2byte((short) (createData.length - 4)), 0, createData, index, 2);
        index += 2;
        createData[index++] = (byte) 0x01;//CMD
        createData[index++] = (byte) 0x01;//地址模式为TCP
        createData[index++] = (byte) 0xC0;//地址
        createData[index++] = (byte) 0xA8;
        createData[index++] = (byte) 0x01;
        createData[index++] = (byte) 0x40;
        System.arraycopy(ByteUtils.short2byte(port), 0, createData, index, 2);
        index += 2;
        createData[index++] = linkID;
        addData(createData);
    }

    /**
     * Sends a 3-byte zero payload on the image link.
     */
    public void test() {
        byte[] img = new byte[3];
        addDataWithNoHeader(img, img.length, linked_ID_IMG);
    }

    /**
     * Queues the array exactly as given, with no header added. The offer result is ignored, and
     * the unbounded queue accepts every offer.
     */
    public void addData(byte[] data) {
        if (!sendQueue.offer(data)) {
        }
    }

    /**
     * 发送到AOA
     *
     * @param dataNoHeader 要发送的数据
     * @param length       数据长度
     * @param linkID       发送到linkId的设备
     */
    public void addDataWithNoHeader(byte[] dataNoHeader, int length, int linkID) {
        // Builds a data frame: head, a length field of length + 5, command 0x02, the 4-byte link
        // ID, then the first length bytes of dataNoHeader. For example, a 4-byte payload gives a
        // 13-byte frame with length field 9. length must not exceed the array, or arraycopy
        // throws.
        int index = 0;
        byte[] dataWithHeader;
        dataWithHeader = new byte[length + 9];
        dataWithHeader[index++] = (byte) 0xFF;//USB HEAD
        dataWithHeader[index++] = (byte) 0x55;//USB HEAD
        byte[] indexLength = ByteUtils.short2byte((short) (dataWithHeader.length - 4));
        System.arraycopy(indexLength, 0, dataWithHeader, index, 2);
        index += 2;
        dataWithHeader[index++] = 0x02;
        System.arraycopy(ByteUtils.int2byte(linkID), 0, dataWithHeader, index, 4);//linkID
        index += 4;
        System.arraycopy(dataNoHeader, 0, dataWithHeader, index, length);
        if (!sendQueue.offer(dataWithHeader)) {
        }
    }

    /**
     * Close-link frame: 9 bytes in total, length field 5, command 0x04, then the link ID.
     */
    public void stopLink(int linkID) {
        int index = 0;
        byte[] linkBytes;
        linkBytes = new byte[9];
        linkBytes[index++] = (byte) 0xFF;//USB HEAD
        linkBytes[index++] = (byte) 0x55;//USB HEAD
        byte[] indexLength = ByteUtils.short2byte((short) (linkBytes.length - 4));
        System.arraycopy(indexLength, 0, linkBytes, index, 2);
        index += 2;
        linkBytes[index++] = 0x04;
        System.arraycopy(ByteUtils.int2byte(linkID), 0, linkBytes, index, 4);//linkID
        index += 4;
        if (!sendQueue.offer(linkBytes)) {
        }
    }

    /**
     * Builds the same close-link frame as stopLink, fixed to the current image link ID.
     */
    public void disconnect() {
        int index = 0;
        byte[] linkBytes;
        linkBytes = new byte[9];
        linkBytes[index++] = (byte) 0xFF;//USB HEAD
        linkBytes[index++] = (byte) 0x55;//USB HEAD
        byte[] indexLength = ByteUtils.short2byte((short) (linkBytes.length - 4));
        System.arraycopy(indexLength, 0, linkBytes, index, 2);
        index += 2;
        linkBytes[index++] = 0x04;
        System.arraycopy(ByteUtils.int2byte(linked_ID_IMG), 0, linkBytes, index, 4);//linkID
        addData(linkBytes);
    }

    /**
     * Sends a fixed ASCII string on the HTTP link ID.
     */
    public void sendTestTcpSocket() {
        String str = "eeeeeeeeeeeeeeeeeeeeeee";
        addDataWithNoHeader(str.getBytes(), str.getBytes().length, linked_ID_HTTP);
    }
}
