/*
 * Bridges local UDP traffic and the USB link. A worker thread binds a non-blocking DatagramChannel
 * to port 3004 on the local host address, waits on a Selector, and hands each received datagram to
 * OnGetNeed2UsbDataListener. In the other direction, onGetGDUCMDDataListener and
 * sendUsbData2Socket send USB-side bytes from that same channel to GlobalVariable.UDP_SOCKET_PORT,
 * or as 4096-byte datagrams to UDP_SOCKET_IMG_PORT for image data. beginWork starts the worker;
 * stopWork clears isBeginRead, then interrupts the worker and waits up to a second for it to
 * finish. The worker closes the selector and channel when its loop ends.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;
import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 * @class：LocalProxyServer
 * @Description 手机内部server，功能如下： 1、为本地飞行界面提供sock连接，接收Apk的数据，并写入USB口给SAGA*
 *                                 2、接收SAGA的USB数据，写入到本地Apk内
 */
public class LocalProxyServer {
    /**
     * A single 4096-byte buffer is reused for every receive: DatagramChannel.receive drops the
     * part of a datagram beyond 4096 bytes, and the listener gets the backing array, which the
     * next receive overwrites.
     */
    private ByteBuffer readBuffer;
    private Selector selector;
    /**
     * Written by beginWork and stopWork from the calling thread and read by the worker loop.
     */
    private boolean isBeginRead;
    /**
     * Opened on the worker thread in createSocket; until then sendUsbData2Socket returns early.
     */
    private DatagramChannel mDatagramChannel;

    public LocalProxyServer() {
        readBuffer = ByteBuffer.allocate(4096);
        isBeginRead = true;
    }

    private Thread thread;

    public void beginWork() {
        isBeginRead = true;
        // A second beginWork while the worker is alive only sets the flag again, so no second
        // channel tries to bind the same port.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(runnable);
            thread.start();
        }
    }

    public void stopWork() {
        isBeginRead = false;
        if (thread != null && thread.isAlive()) {
            // An interrupt also wakes a thread blocked in Selector.select, so the loop can see the
            // stop.
            thread.interrupt();
            // the worker closes the port on its way out: a new proxy can bind it once this returns
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Dropping the reference lets the next beginWork start a fresh worker even if the old
            // one outlived the one-second join.
            thread = null;
        }
    }

    public void sendUsbData2Socket(byte[] bData, int length, boolean isImgData) {
        if (mDatagramChannel == null) {
            return;
        }
        try {
            if (isImgData) {
                // Count of 4096-byte datagrams, rounded up: 10000 bytes give 3 sends of 4096, 4096
                // and 1808.
                int sendTimes = (length % 4096 == 0) ? (length / 4096)
                        : (1 + length / 4096);
                for (int i = 0; i < sendTimes; i++) {
                    int srcPos = i * 4096;
                    int dataLen = 4096;
                    if (srcPos + dataLen > length) {
                        dataLen = length - srcPos;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(bData, srcPos, dataLen);
                    mDatagramChannel.send(buffer, new InetSocketAddress(InetAddress.getLocalHost(),
                            GlobalVariable.UDP_SOCKET_IMG_PORT));
                }
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(bData, 0, length);
                mDatagramChannel.send(buffer, new InetSocketAddress(InetAddress.getLocalHost(),
                        GlobalVariable.UDP_SOCKET_PORT));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A bind failure, such as port 3004 still being held, ends the worker here without
                // entering the loop.
                createSocket();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog.LogE("LocalProxyServer:" + e.toString());
                // what was opened before the failure is closed again
                try {
                    if (selector != null)
                        selector.close();
                    if (mDatagramChannel != null)
                        mDatagramChannel.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return;
            }
            runMethod(selector);
            // stopWork ended the loop: the port is freed for the next proxy
            try {
                selector.close();
                mDatagramChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    private OnGetNeed2UsbDataListener onGetNeed2UsbDataListener;

    /**
     * 创建本地UDP通道并注册到selector
     *
     * @throws IOException
     */
    private void createSocket() throws IOException {
        // Opened before the channel, so if the bind below throws, the catch in run can close both.
        selector = Selector.open();

        mDatagramChannel = DatagramChannel.open();
        DatagramSocket socket = mDatagramChannel.socket();
        // Bound to InetAddress.getLocalHost() at port 3004, so only datagrams sent to that address
        // and port arrive.
        socket.bind(new InetSocketAddress(InetAddress.getLocalHost(),
                3004));
        // A channel must be non-blocking before it is registered with a Selector; otherwise
        // register throws IllegalBlockingModeException.
        mDatagramChannel.configureBlocking(false);

        int ops = SelectionKey.OP_READ;

        // The attachment 3004 is the port code that runMethod reads back and readDataFromSocket
        // routes on.
        mDatagramChannel.register(selector, ops, 3004);
    }

    /**
     * 执行方法,执行轮询
     *
     * @param selector
     */
    private void runMethod(Selector selector) {
        // The interrupt from stopWork ends this worker even when a beginWork that followed has
        // set isBeginRead again.
        while (isBeginRead && !Thread.currentThread().isInterrupted()) {
            try {
                // A result of 0 means a wakeup or interrupt with no ready keys; the loop then
                // re-checks isBeginRead and the interrupt.
                int num = selector.select();
                if (num == 0) {
                    continue;
                }
                if (selector.isOpen()) {
                    Set<SelectionKey> selectionKeys = selector.selectedKeys();
                    Iterator<SelectionKey> iterator = selectionKeys.iterator();
                    while (iterator.hasNext() && isBeginRead) {
                        SelectionKey mSelectKey = iterator.next();
                        if (mSelectKey == null || mSelectKey.attachment() == null) {
                            if (mSelectKey != null) {
                                mSelectKey.cancel();
                            }
                            iterator.remove();
                            continue;
                        }
                        // Unboxes the Integer attached in createSocket.
                        int portCode = (int) mSelectKey.attachment();
                        try {
                            if (mSelectKey.isValid()) {
                                if (mSelectKey.isReadable()) {//读取数据并进行处理其附件信息
                                    readDataFromSocket(mSelectKey, portCode);
                                }
                            }
                            if (mSelectKey.isValid()) {
                                if (mSelectKey.isWritable()) {
                                    mSelectKey.interestOps(SelectionKey.OP_READ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Cancelling removes the channel from this selector, and nothing
                            // registers it again.
                            mSelectKey.cancel();
                        }
                        // Handled keys must be removed by hand; otherwise they stay in
                        // selectedKeys and are handled again after the next select.
                        iterator.remove();
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取数据，并调用相应的方法进行附加数据处理
     *
     * @param key
     */
    public void readDataFromSocket(SelectionKey key, int portCode) {
        RonLog.LogE("readDataFromSocket=========收到数据了：" + portCode);
        // Only the port code attached in createSocket is handled; any other code is ignored.
        if (portCode == 3004) {
            try {
                readDataFromProxyServer(key, portCode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    private void readDataFromProxyServer(SelectionKey key, int portCode) throws IOException {
        // Clearing before receive makes position() count only this datagram, and that count is the
        // length passed to the listener.
        readBuffer.clear();
        DatagramChannel mChannel = (DatagramChannel) key.channel();
        // In non-blocking mode receive returns null and reads nothing when no datagram is waiting,
        // and the listener is then called with length 0.
        InetSocketAddress remoteAddress = (InetSocketAddress) mChannel.receive(readBuffer);//这个是远程地址
        if (onGetNeed2UsbDataListener != null) {
            onGetNeed2UsbDataListener.onGetNeed2UsbData(readBuffer.array(), readBuffer.position());
        }
    }

    public void setOnGetNeed2UsbDataListener(
            OnGetNeed2UsbDataListener onGetNeed2UsbDataListener) {
        this.onGetNeed2UsbDataListener = onGetNeed2UsbDataListener;
    }

    public interface OnGetNeed2UsbDataListener {
        void onGetNeed2UsbData(byte[] data, int length);
    }

    /**
     * Public so the USB receiving side can pass each parsed GDU command frame on to the command
     * port, never as image data.
     */
    public BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener onGetGDUCMDDataListener = new BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener() {

        @Override
        public void onGetGDUCMDData(byte[] data, int length) {
            sendUsbData2Socket(data, length, false);
        }
    };

}
