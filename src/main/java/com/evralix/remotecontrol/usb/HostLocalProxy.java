/*
 * Bridges local UDP traffic and a USB engine through one selector thread that each constructor
 * starts at once. That thread opens a selector, registers a non-blocking TCP server channel for
 * accepts, and registers two UDP channels bound on the local host at ports 3004 and 9000; each key
 * carries a port number as its attachment. The select loop routes on that number: datagrams on
 * 3004 go to whichever engine the constructor received, datagrams on 9000 are read but not
 * forwarded, and accepted TCP connections are read only to detect closing. In the other direction,
 * sendUsbData2UDP sends bytes to a local port, and onDestory stops the loop and closes every
 * channel.
 */
package com.evralix.remotecontrol.usb;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HostLocalProxy {
    /**
     * Loop flag for the selector thread, checked before each select and between keys; onDestory
     * clears it.
     */
    private boolean isBeginRead;
    private Thread threadRead;
    private Selector selector;
    private ServerSocketChannel serverChannel;
    private DatagramChannel updateDataChannel;
    private DatagramChannel mDatagramChannel;
    /**
     * Reused by every UDP receive on the selector thread; a datagram longer than 4096 bytes is cut
     * to fit by DatagramChannel.receive.
     */
    private ByteBuffer writeBuffer;
    /**
     * Holds the UDP channels and accepted TCP connections keyed by a port number, so closeChannel
     * and onDestory can close them.
     */
    private Map<Integer, AbstractSelectableChannel> mSocketMap;
    private HashMap<Integer, byte[]> integerHashMap = new HashMap<>();
    /**
     * Chooses which engine gets forwarded datagrams: true for hostEngine, false for arEngine.
     */
    private boolean isHost = true;
    private ArtosynAccessoryEngine arEngine;
    private HostEngine hostEngine;
    /**
     * Channels are opened later on the new thread, so they may still be null when this constructor
     * returns.
     */
    public HostLocalProxy(HostEngine hostEngine) throws UnknownHostException {
        this.hostEngine = hostEngine;
        this.isHost = true;
        mSocketMap = new HashMap<>();
        writeBuffer = ByteBuffer.allocate(4096);
        isBeginRead = true;
        threadRead = new Thread(readRun);
        threadRead.start();
    }

    public HostLocalProxy(ArtosynAccessoryEngine arEngine) throws UnknownHostException {
        this.arEngine = arEngine;
        this.isHost = false;
        mSocketMap = new HashMap<>();
        writeBuffer = ByteBuffer.allocate(4096);
        isBeginRead = true;
        threadRead = new Thread(readRun);
        threadRead.start();
    }

    private Runnable readRun = new Runnable() {
        @Override
        public void run() {
            try {
                selector = Selector.open();
                ///TCP
                serverChannel = ServerSocketChannel.open();
                ServerSocket serverSocket = serverChannel.socket();
                serverSocket.setReuseAddress(true);
                serverChannel.configureBlocking(false);
                // Accepted connections inherit this tag as their attachment, so readDataFromSocket
                // sends them to the TCP reader.
                serverChannel.register(selector, SelectionKey.OP_ACCEPT, 7068);

                //UDP
                mDatagramChannel = DatagramChannel.open();
                DatagramSocket datagramSocket = mDatagramChannel.socket();
                // Binds to the address InetAddress.getLocalHost() returns, not the wildcard
                // address, so only that interface receives.
                datagramSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 3004));
                mDatagramChannel.configureBlocking(false);
                mDatagramChannel.register(selector, SelectionKey.OP_READ, 3004);
                mSocketMap.put(7088, mDatagramChannel);


                updateDataChannel = DatagramChannel.open();
                DatagramSocket updateDataSocket = updateDataChannel.socket();
                updateDataSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 9000));
                updateDataChannel.configureBlocking(false);
                updateDataChannel.register(selector, SelectionKey.OP_READ, 9000);
                mSocketMap.put(9000, updateDataChannel);

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even if setup threw, serving whatever channels were registered before the
            // failure.
            runMethod(selector);
        }
    };

    private void runMethod(Selector selector) {
        while (isBeginRead) {
            try {
                int n = selector.select();
                // A wakeup can return zero ready keys; the loop just selects again.
                if (n == 0) {
                    continue;
                }
                if (!selector.isOpen()) {
                    return;
                }

                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext() && isBeginRead) {
                    SelectionKey key = it.next();
                    // Keys without a port tag can't be routed, so they are cancelled and dropped.
                    if (key == null || key.attachment() == null) {
                        if (key != null) {
                            key.cancel();
                        }
                        it.remove();
                        continue;
                    }
                    int att = (int) key.attachment();
                    try {
                        if (key.isValid() && key.isAcceptable()) {
                            registerChannel(selector, key, att);
                        }

                        if (key.isValid() && key.isReadable()) {
                            readDataFromSocket(key, att);
                        }

                        if (key.isValid() && key.isWritable()) {
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing handler cancels only its own key; the other channels keep
                        // being served.
                        key.cancel();
                    }
                    // Selected keys stay in the set until removed; without this the same key would
                    // be handled again after the next select.
                    it.remove();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void readDataFromSocket(SelectionKey key, int port) {
        try {
            // Tags 3004 and 9000 are the UDP channels; any other tag, such as 7068 on accepted
            // connections, is treated as TCP.
            if (port == 3004) {
                readDataFromUdp(key, port);
            } else if(port == 9000){
                readDataFromUdp(key, port);
            } else {
                readDataFromHttpSocket(key, port);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the caller's slice without copying and sends it to the local host at the given port:
     * port 9000 goes through the update channel, any other port through the 3004 channel. The null
     * checks skip calls made before the selector thread has opened the channels.
     */
    public void sendUsbData2UDP(final byte[] data, final int offset, final int length, final int port) {
        try {
            if (port == 9000) {
                if (updateDataChannel != null)
                    updateDataChannel.send(ByteBuffer.wrap(data,offset,length), new InetSocketAddress(InetAddress.getLocalHost(), port));
            } else {
                if (mDatagramChannel != null)
                    mDatagramChannel.send(ByteBuffer.wrap(data,offset,length), new InetSocketAddress(InetAddress.getLocalHost(), port));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void readDataFromUdp(SelectionKey key, int port) throws IOException {
        writeBuffer.clear();
        DatagramChannel mChannel = (DatagramChannel) key.channel();
        // In non-blocking mode receive returns null when no datagram is waiting; the position then
        // stays 0 and the engine is handed a length of 0.
        InetSocketAddress sender = (InetSocketAddress) mChannel.receive(writeBuffer);
        if (port != 9000) {
            if (this.isHost) {
                // Passes the backing array with the received byte count, e.g. a 200-byte datagram
                // gives position 200; the next receive overwrites this array.
                hostEngine.sendData2USB(writeBuffer.array(), writeBuffer.position());
            } else {
                arEngine.sendData2USB(writeBuffer.array(), writeBuffer.position());
            }
        }
    }

    private void readDataFromHttpSocket(SelectionKey selectionKey, int att) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
        Socket socket = socketChannel.socket();
        int port = socket.getPort();
        // The bytes read are discarded; the read only tells whether the peer is still connected.
        int readLen = socketChannel.read(byteBuffer);
        // -1 means the peer closed the connection; 0 is also treated as closed.
        if(readLen <= 0) {
            closeChannel(selectionKey, port);
        }
    }

    private void closeChannel(SelectionKey key, int port) throws IOException {
        // Looks up the entry by the peer's remote port, the key registerChannel stored it under.
        if(mSocketMap.containsKey(port)) {
            mSocketMap.get(port).close();
            mSocketMap.remove(port);
        }
        key.cancel();
        if(key.channel() != null)
            key.channel().close();
    }

    private void registerChannel(Selector selector, SelectionKey key, int netType) throws IOException {
        ServerSocketChannel server = (ServerSocketChannel) key.channel();
        SocketChannel channel = server.accept();
        if (channel != null) {
            channel.configureBlocking(false);// 非阻塞
            channel.register(selector, SelectionKey.OP_READ, netType);
            sendConnecting(netType, channel);
            // A second connection from the same remote port is not stored, so only the first one
            // can be closed through the map.
            if (!mSocketMap.containsKey(channel.socket().getPort()))
                mSocketMap.put(channel.socket().getPort(), channel);
        }
    }

    private void sendConnecting(int netType, SocketChannel socketChannel) {
        byte[] sendData = null;
    }

    public void onDestory() {
        isBeginRead = false;
        if (threadRead != null)
            threadRead.interrupt();
        
        try {
            // The selector is closed first so the loop's isOpen check stops it after select
            // returns.
            selector.close();
            serverChannel.close();
            mDatagramChannel.close();
            // the 9000 channel and the accepted connections, so a new proxy can bind again
            for (AbstractSelectableChannel channel : new ArrayList<>(mSocketMap.values()))
                channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
