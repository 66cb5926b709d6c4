/*
 * Keeps one process-wide GduCESocket, the GduCommunication built on that same socket object, and
 * the address to send to, which starts at GduConfig.DRONE_WIFI_IP and
 * GlobalVariable.UDP_DRONE_PORT. reInitIp and reInitPort only store a new target, and startConnect
 * opens the socket toward whatever is stored at that moment. onDestroy closes the socket and
 * releases the singleton, so the next getInstance builds a fresh manager with a new socket.
 */
package com.evralix.gdusocket;

import com.evralix.config.GduConfig;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.GlobalVariable;

/**
 * Holds the drone socket, its communication and the address it talks to.
 */
public class GduSocketManager {

    private static GduSocketManager mGduSocketManager;

    private final GduCESocket mGduCESocket = new GduCESocket();
    /**
     * Receives the very socket object this manager opens and closes, so it keeps working across
     * startConnect and stopConnect calls.
     */
    private final GduCommunication mGduCommunication = new GduCommunication(mGduCESocket);
    private String ip = GduConfig.DRONE_WIFI_IP;
    private int port = GlobalVariable.UDP_DRONE_PORT;

    public static synchronized GduSocketManager getInstance() {
        if (mGduSocketManager == null)
            mGduSocketManager = new GduSocketManager();
        return mGduSocketManager;
    }

    public GduCommunication getCommunication() {
        return mGduCommunication;
    }

    public GduCESocket getGduCESocket() {
        return mGduCESocket;
    }

    public void setConnectCallBack(IGduSocket.OnConnectListener onConnectListener) {
        mGduCESocket.setOnConnectListener(onConnectListener);
    }

    /**
     * An open socket keeps its old target; the new address takes effect at the next startConnect.
     */
    public void reInitIp(String ip) {
        this.ip = ip;
    }

    public void reInitPort(int port) {
        this.port = port;
    }

    public void startConnect() {
        // createSocket closes any socket already open first, so calling this again restarts the
        // link instead of adding a second one.
        mGduCESocket.createSocket(ip, port);
    }

    public void stopConnect() {
        mGduCESocket.closeConnSocket();
    }

    public void onDestroy() {
        stopConnect();
        synchronized (GduSocketManager.class) {
            // Clears the singleton only if it still points at this object, so a manager made after
            // this one was replaced is left alone.
            if (mGduSocketManager == this)
                mGduSocketManager = null;
        }
    }
}
