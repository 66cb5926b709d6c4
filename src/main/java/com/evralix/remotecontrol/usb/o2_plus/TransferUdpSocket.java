package com.evralix.remotecontrol.usb.o2_plus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TransferUdpSocket {

	private byte[] packageBuffer;
	private AccessoryEngine accessoryEngine;
	private InetAddress inetAdd;
	private DatagramSocket datagramSocket;
	/**
	 * A single packet over the 4096-byte buffer is reused for every receive, so the engine's call
	 * must finish with it before the loop receives again.
	 */
	private DatagramPacket datagramPacket;
	private boolean isBeginRead;
	private Thread threadRead;

	public TransferUdpSocket(AccessoryEngine accessoryEngine) throws UnknownHostException {
		this.accessoryEngine = accessoryEngine;
		inetAdd = InetAddress.getByName("127.0.0.1");
		initSocket();
		isBeginRead = true;
		threadRead = new Thread(readRun);
        threadRead.start();
	}

    private Runnable readRun = new Runnable() {
        @Override
        public void run() {
            // without the socket (its port was taken) there is nothing to read
            while (isBeginRead && datagramSocket != null) {
                try {
                    datagramSocket.receive(datagramPacket);
                    accessoryEngine.getDataFromTransferUdpSocket(datagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void sendData(byte[] sendData, int start, int len, int remotePort) {
		DatagramPacket pck = new DatagramPacket(sendData, start, len, inetAdd, remotePort);
		// The socket is null when binding port 3008 failed; in that case nothing is sent.
		if (datagramSocket == null)
			return;
		try {
			datagramSocket.send(pck);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initSocket() {
		packageBuffer = new byte[4096];
		datagramPacket = new DatagramPacket(packageBuffer, packageBuffer.length);
		try {
			// Binds port 3008 on all local addresses; if the port is taken, the exception is
			// printed and the socket stays null.
			datagramSocket = new DatagramSocket(3008);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}


    public void onDestory() {
        isBeginRead = false;
        if (threadRead != null) {
            threadRead.interrupt();
        }
        // wakes the blocked receive and frees port 3008
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }
}
