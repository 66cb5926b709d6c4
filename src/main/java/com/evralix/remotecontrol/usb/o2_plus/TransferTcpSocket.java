/*
 * Bridges local network traffic and the AccessoryEngine link. The constructor starts a thread that
 * opens one selector with a TCP listener on 7068 and UDP channels on 3008 and 9000, then loops
 * dispatching accepts, datagrams and TCP reads to the engine. Each TCP event is framed by
 * addZeroHead with an action byte (0 on accept, 3 with read data, 2 when the read ends) and the
 * client's port. Traffic from the engine returns through sendUsbData2UDP for UDP and parseHttpData
 * for TCP, which looks up the client in mSocketMap by that port. onDestory clears the loop flag
 * and closes the selector and channels.
 */
package com.evralix.remotecontrol.usb.o2_plus;

import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.logs.RonLog;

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

public class TransferTcpSocket {

	private Selector selector;
	private ServerSocketChannel serverChannel;

	private boolean isBeginRead;
	private Thread threadRead;

	private AccessoryEngine accessoryEngine;
	private DatagramChannel mDatagramChannel;
	private DatagramChannel updateDataChannel;
	/**
	 * One 4096-byte buffer reused for every UDP receive; DatagramChannel.receive drops whatever
	 * part of a longer datagram does not fit.
	 */
	private ByteBuffer writeBuffer;

    /**
     * Accepted TCP clients are keyed by their remote port, which is the port carried in frame
     * headers both ways; the two UDP channels sit under fixed keys, and onDestory closes every
     * value.
     */
    private Map<Integer, AbstractSelectableChannel> mSocketMap;

	public TransferTcpSocket(AccessoryEngine accessoryEngine) throws UnknownHostException {
		this.accessoryEngine = accessoryEngine;

		mSocketMap = new HashMap<Integer, AbstractSelectableChannel>();
		writeBuffer = ByteBuffer.allocate(4096);

		isBeginRead = true;
		// The selector and channel fields are set on this thread, so they may still be null right
		// after the constructor returns.
		threadRead = new Thread(readRun);
		threadRead.start();
	}

	private Runnable readRun = new Runnable() {

		@Override
		public void run() {
			try {
				selector = Selector.open();

				serverChannel = ServerSocketChannel.open();
				ServerSocket ss = serverChannel.socket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(InetAddress.getLocalHost(), 7068));
				serverChannel.configureBlocking(false);
				// The Integer attachment is the ID runMethod reads to route each event; sockets
				// accepted here are registered with the same 7068.
				serverChannel.register(selector, SelectionKey.OP_ACCEPT, 7068);
				mDatagramChannel = DatagramChannel.open();
				DatagramSocket datagramSocket = mDatagramChannel.socket();
				datagramSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 3008));
				mDatagramChannel.configureBlocking(false);
				mDatagramChannel.register(selector, SelectionKey.OP_READ, 3008);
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
			Selector mSelector = selector;
			runMethod(mSelector);
		}
	};
	private byte[] cacheBuffer;
	private byte[] transferBuffer;
	private int cachePosition;
	private int mark;
	private int startPosition;

	private void runMethod(Selector mSelector) {
		while (isBeginRead) {
			try {
				// Blocks until a key is ready or the selector is woken or closed.
				int n = mSelector.select();
				RonLog.LogW("selected keys:" + n);
				if (n == 0) {
					continue;
				}
				if (!mSelector.isOpen()) {
					break;
				}
				Iterator<SelectionKey> iterator = mSelector.selectedKeys()
						.iterator();
				while (iterator.hasNext() && isBeginRead) {
					SelectionKey key = iterator.next();
					if (key != null && key.attachment() != null) {
						int att = (Integer) key.attachment();
						try {
							// 接受内容
							if (key.isValid() && key.isAcceptable()) {
								registerChannel(mSelector, key, att);
							}
							// 读取网络端发送内容
							if (key.isValid() && key.isReadable()) {
								readDataFromSocket(key, att);
							}
							// 向网络端发送内容
							if (key.isValid() && key.isWritable()) {
								// Nothing is written here; writable keys are only switched back to
								// read interest.
								key.interestOps(SelectionKey.OP_READ);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Cancelling stops a key that keeps failing from being selected again.
							key.cancel();
						}
						// Removing the key from the selected set keeps it from being processed
						// again on the next pass.
						iterator.remove();
					} else {
						// 废弃该链接
						if (key != null) {
							key.cancel();
						}
						iterator.remove();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}





	private int i;
	private int lenRe;

	/**
	 * 读取客户端数据
	 */
	private void readDataFromSocket(SelectionKey selectionKey, int ID) {
		try {
			// 3008 and 9000 are the UDP channels; any other attachment, in practice 7068 on
			// accepted sockets, is treated as a TCP client.
			if (ID == 3008) {
				readDataFromUdp(selectionKey, ID);
			} else if (ID == 9000) {
				readDataFromUdp(selectionKey, ID);
			} else {
				readDataFromHttpSocket(selectionKey, ID);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends to the local host on remoteID, through the 9000 channel when remoteID is 9000 and
	 * through the 3008 channel otherwise.
	 */
	public void sendUsbData2UDP(byte[] data, int start, int len, int remoteID) {

		try {
			if (remoteID == 9000) {
				updateDataChannel.send(ByteBuffer.wrap(data, start, len),
						new InetSocketAddress(InetAddress.getLocalHost(), remoteID));
			} else {
				if (mDatagramChannel != null) {
					mDatagramChannel.send(ByteBuffer.wrap(data, start, len),
							new InetSocketAddress(InetAddress.getLocalHost(), remoteID));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private void readDataFromUdp(SelectionKey selectionKey, int ID) throws IOException {
		writeBuffer.clear();
		DatagramChannel mChannel = (DatagramChannel) selectionKey.channel();
		InetSocketAddress mINetSocketAddress = (InetSocketAddress) mChannel
				.receive(writeBuffer);

		if (ID == 9000) {
			// position() is the received byte count; if receive returned null for lack of a
			// datagram it stays 0.
			accessoryEngine.addDataWithNoHeader(writeBuffer.array(),
					writeBuffer.position(), AccessoryEngine.link_ID_UPADTE);
		} else {
			accessoryEngine.addDataWithNoHeader(writeBuffer.array(),
					writeBuffer.position(), AccessoryEngine.linked_ID);
		}

	}

	private void readDataFromHttpSocket(SelectionKey selectionKey, int ID)
			throws IOException {

		// 1024 bytes is exactly the payload room left after the 8-byte header in addZeroHead's
		// 1032-byte frame.
		ByteBuffer temp = ByteBuffer.allocate(1024);

		SocketChannel mSocketChannel = (SocketChannel) selectionKey.channel();
		Socket mSocket = mSocketChannel.socket();
		int tempPort = mSocket.getPort();
		int readLength;
		try {
			readLength = mSocketChannel.read(temp);
		} catch (IOException e) {
			// a reset connection is closed like one the client ended
			e.printStackTrace();
			readLength = -1;
		}
		// A read of 0 bytes also takes the close branch, the same as end of stream or an
		// exception.
		if (readLength > 0) {
			byte[] sendData = addZeroHead((byte) 3, mSocket.getPort(), 80,
					temp.array(), readLength);
			if (sendData != null) {
				accessoryEngine.addDataWithNoHeader(sendData, sendData.length,
						AccessoryEngine.linked_ID_HTTP);
			}
		} else {
			// The engine is told the port is closed before the socket itself is closed.
			closeConnecting(7068, tempPort);
			closeChannel(selectionKey, tempPort);
		}
	}

	private void closeChannel(SelectionKey selectionKey, int tempPort)
			throws IOException {
        // The map entry and the key's channel are normally the same socket; closing an already
        // closed channel has no effect.
        if (mSocketMap.containsKey(tempPort)) {
            AbstractSelectableChannel tempChannel = mSocketMap.get(tempPort);
            tempChannel.close();
            mSocketMap.remove(tempPort);
        }
		selectionKey.cancel();
		if (selectionKey.channel() != null) {
			selectionKey.channel().close();
		}

	}

	/**
	 * 注册客户端链接
	 */
	private void registerChannel(Selector selector, SelectionKey selectionKey,
			int ID) throws IOException {

		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selectionKey
				.channel();
		SocketChannel socketChannel = serverSocketChannel.accept();
		if (socketChannel != null) {
			socketChannel.configureBlocking(false);
			// Registering with the listener's ID sends this socket's reads to
			// readDataFromHttpSocket.
			socketChannel.register(selector, SelectionKey.OP_READ, ID);
			sendConnecting(ID, socketChannel);

            // If a port is already mapped, the older channel stays and the new one is not
            // reachable from parseHttpData.
            if (!mSocketMap.containsKey(socketChannel.socket().getPort())) {
                mSocketMap.put(socketChannel.socket().getPort(), socketChannel);
            }
		}
	}

	private void sendConnecting(int ID, SocketChannel socketChannel) {
		byte[] sendData = null;
		if (ID == 7068) {
			sendData = addZeroHead((byte) 0, socketChannel.socket().getPort(),
					80, null, 0);
		}

		if (sendData != null) {
			accessoryEngine.addDataWithNoHeader(sendData,
					sendData.length, AccessoryEngine.linked_ID_HTTP);
		}
	}

	private void closeConnecting(int ID, int tempPort) {
		byte[] sendData = null;

		if (ID == 7068) {
			sendData = addZeroHead((byte) 2, tempPort, 80, null, 0);
			accessoryEngine.addDataWithNoHeader(sendData,
					sendData.length, AccessoryEngine.linked_ID_HTTP);
		}


	}



	/**
	 * Reassembles engine frames from arbitrarily split chunks: each frame starts with an 8-byte
	 * header (action at offset 1, port at 4, length at 6), followed by the payload and then the
	 * six-byte marker the inner loop matches. For example, a 10-byte payload gives 24 bytes:
	 * header 0–7, payload 8–17, marker 18–23, so mark is 23.
	 */
	public void parseHttpData(byte[] data, int start, int len, int remoteID)
			throws IOException {
		if(cacheBuffer == null){
			cacheBuffer = new byte[20480];
			transferBuffer = new byte[20480];
			cachePosition = 0;
			mark = 0;
			startPosition = 0;
		}
		// On overflow the whole cache and the new chunk are dropped.
		if(cachePosition + len > cacheBuffer.length){
			cachePosition = 0;
			return;
		}
		System.arraycopy(data, start, cacheBuffer, cachePosition, len);
		cachePosition += len;

		// At most ten frames are handled per call; the rest stay cached until more data arrives.
		for (int j = 0; j < 10; j++) {
			// The search starts 5 bytes in so that i-5 stays inside the current frame.
			for (int i = 5 + startPosition; i < cachePosition; i++) {
				if (cacheBuffer[i - 0] == 102
						&& (cacheBuffer[i - 1] & 0xff) == 85
						&& cacheBuffer[i - 2] == 68
						&& cacheBuffer[i - 3] == 51
						&& cacheBuffer[i - 4] == 34
						&& (cacheBuffer[i - 5] & 0xff) == 17) {
					mark = i;
					break;
				}
			}
			// 0 can mean "not found" because a real match is always at index 5 or higher.
			if (mark == 0) {
				break;
			}
			start = 0 + startPosition;
			int remotePORT = ByteUtilsLowBefore.byte2short(cacheBuffer, start + 4) & 0xffff;
			int leth = ByteUtilsLowBefore.byte2short(cacheBuffer, start + 6);
			SocketChannel tempSocketChannel = null;
			switch (cacheBuffer[start + 1]) {
				case 1:
					break;
				// Action 2 closes the client on that port and drops it from the map.
				case 2: {
					tempSocketChannel = (SocketChannel) mSocketMap.get(remotePORT);
					if (tempSocketChannel != null && tempSocketChannel.isOpen()) {
						tempSocketChannel.socket().close();
						tempSocketChannel.close();
						tempSocketChannel = null;
					}
					mSocketMap.remove(remotePORT);
				}
					break;
				case 3:
					tempSocketChannel = (SocketChannel) mSocketMap
							.get(remotePORT);
					if (tempSocketChannel != null
							&& tempSocketChannel.isOpen()) {


					}
					// The payload is written only if it lies entirely inside the cached bytes; a
					// negative length read from the header is skipped.
					if (tempSocketChannel != null && leth >= 0
							&& start + 8 + leth <= cachePosition) {
						// the channel is non-blocking: it may take only part at a time
						ByteBuffer out = ByteBuffer.wrap(cacheBuffer, start + 8, leth);
						while (out.hasRemaining()) {
							int writeLength = tempSocketChannel.write(out);
							lenRe = writeLength + lenRe;
						}
					}
					break;
				case 0:
					break;
				default:
					break;
			}
			// The next frame begins right after this frame's marker; in the example startPosition
			// becomes 24.
			startPosition = mark + 1;
			mark = 0;
		}
		// Moves the unprocessed tail to index 0 through transferBuffer; in the example the length
		// is 0, so the cache is emptied.
		if(startPosition > 0) {
			int lenth = cachePosition - startPosition;
			System.arraycopy(cacheBuffer, startPosition, transferBuffer, 0, lenth);
			System.arraycopy(transferBuffer, 0, cacheBuffer, 0, lenth);
			startPosition = 0;
			cachePosition = lenth;
		}
	}


	/**
	 * Builds the 1032-byte frame sent to the engine: byte 0 is zero, 1 is the action, and 2–3, 4–5
	 * and 6–7 hold local port, remote port and length, low byte first. Port 50000 (0xC350), for
	 * example, is stored as 0x50 then 0xC3. The full 1032 bytes are always returned, and callers
	 * forward all of them whatever len is.
	 */
	private byte[] addZeroHead(byte Aciton, int lPort, int rPort,
			byte[] tcpData, int len) {
		byte[] data = new byte[1032];
		data[0] = 0;
		data[1] = Aciton;
		data[2] = (byte) (lPort & 0xff);
		data[3] = (byte) (lPort >>> 8 & 0xff);
		data[4] = (byte) (rPort & 0xff);
		data[5] = (byte) (rPort >>> 8 & 0xff);
		data[6] = (byte) (len & 0xff);
		data[7] = (byte) (len >>> 8 & 0xff);
		if (tcpData != null) {
			System.arraycopy(tcpData, 0, data, 8, len);
		}
		return data;
	}

	public void onDestory() {
		isBeginRead = false;
		if (threadRead != null) {
			threadRead.interrupt();
		}
		// closing the selector first lets each channel's close free its port at once
		try {
			if (selector != null)
				selector.close();
			if (serverChannel != null)
				serverChannel.close();
			for (AbstractSelectableChannel channel : new ArrayList<>(mSocketMap.values()))
				channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
