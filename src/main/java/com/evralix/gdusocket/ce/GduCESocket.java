/*
 * Talks to the aircraft over one UDP socket bound to the local receive port, sending encoded
 * frames to a target address, with one thread reading datagrams and one timer thread ticking every
 * 500 ms. sendMsg gives each frame a serial and, when a callback is given, stores it in waitings
 * under a key of command and serial. onFrame passes a frame matching such a key to that callback;
 * any other frame is parsed into GlobalVariable by GetDroneInfoHelper and then handed to the
 * cyclic callbacks for its command. The timer sends heartbeats, times out unanswered requests, and
 * drives the connected, delayed and lost states reported to the connect listener. Frames are sent
 * only after createSocket succeeds, and closeConnSocket fails every pending callback.
 */
package com.evralix.gdusocket.ce;

import com.evralix.drone.DroneInfo;
import com.evralix.gdusocket.GetDroneInfoHelper;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.protocol.FrameEncoder;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.XOR;
import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The v1 link to the aircraft over UDP. It receives on GlobalVariable.UDP_SOCKET_PORT (where the
 * RC proxies deliver too) and sends to the address and port it is given. A reply goes to the
 * callback of the frame with its command and serial; other frames go to the cyclic callbacks of
 * their command, and telemetry frames to GetDroneInfoHelper, then to the data listener as a
 * DroneInfo. A heartbeat goes out every second; the link is up while the aircraft answers.
 */
public class GduCESocket implements IGduSocket {

    /**
     * Heartbeat command. The timer sends it on every tick, about every 500 ms, with address 0, no
     * content and no callback.
     */
    public static final byte CMD_HEART = 0x01;
    /** Telemetry commands, each the frame one GetDroneInfoHelper parser reads. */
    public static final byte CMD_INFO_A = 0x10, CMD_INFO_B = 0x11, CMD_INFO_C = 0x12, CMD_INFO_D = 0x13,
            CMD_INFO_BC = 0x14, CMD_INFO_BD = 0x15, CMD_HOLDER = 0x16, CMD_RC_INFO = 0x17,
            CMD_WIFI_QUALITY = 0x18, CMD_Z4B_IMG_INFO = 0x19;

    /**
     * Codes given to SocketCallBack. CODE_TIMEOUT means the request went unanswered past
     * REPLY_TIMEOUT or was still pending when the socket closed. CODE_NOT_READY means sendMsg
     * found no socket or found the USB break flag set.
     */
    public static final byte CODE_TIMEOUT = -1;
    public static final byte CODE_NOT_READY = -4;

    /**
     * Times in milliseconds, checked only on the 500 ms ticks. For example, a request sent just
     * after the tick at 0 has waited 1990 ms at the tick at 2000, which is not more than the
     * limit, so it fails at the tick at 2500.
     */
    static final long REPLY_TIMEOUT = 2000;
    static final long DELAY_TIME = 1500;
    static final long DISCONNECT_TIME = 3000;

    /**
     * Replaced by each createSocket and set to null on close. sendMsg reads it without the lock,
     * which is why the receive thread is given its own reference and onFrame compares against it.
     */
    private DatagramSocket socket;
    private InetSocketAddress target;
    private Thread timerThread;
    private volatile boolean running;
    private volatile boolean connected;
    private volatile boolean delayed;
    /**
     * Time of the last accepted frame; the delay and disconnect checks measure from it.
     */
    private volatile long lastReceived;
    private boolean usbHadBreak;
    /**
     * Only changed inside synchronized createFrame.
     */
    private byte serialCounter;

    /**
     * An entry leaves this map when it is answered, timed out or failed on close; a put with an
     * equal key replaces the older entry.
     */
    private final Map<Integer, Waiting> waitings = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let onFrame iterate a command's callbacks while another thread adds to
     * them.
     */
    private final Map<Byte, List<SocketCallBack>> cycleCallBacks = new ConcurrentHashMap<>();
    private final GetDroneInfoHelper droneInfoHelper = new GetDroneInfoHelper();
    private OnConnectListener onConnectListener;
    private OnDataReceivedListener onDataReceivedListener;

    private static class Waiting {
        final SocketCallBack callBack;
        /**
         * Taken when the entry is built, just before the datagram is sent.
         */
        final long sentAt = System.currentTimeMillis();

        Waiting(SocketCallBack callBack) {
            this.callBack = callBack;
        }
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener onDataReceivedListener) {
        this.onDataReceivedListener = onDataReceivedListener;
    }

    /** While set (the RC's USB went away), no frame is sent. */
    public void isUsbHadBreak(boolean usbHadBreak) {
        this.usbHadBreak = usbHadBreak;
    }

    public synchronized void createSocket(String ip, int port) {
        // Closing first frees the bound port and fails the old socket's pending callbacks before
        // the new socket binds.
        closeConnSocket();
        try {
            target = new InetSocketAddress(InetAddress.getByName(ip), port);
            // Created unbound so that SO_REUSEADDR can be set before bind; the option has no
            // effect once the socket is bound.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(GlobalVariable.UDP_SOCKET_PORT));
        } catch (IOException e) {
            RonLog.LogE("GduCESocket createSocket: " + e);
            // With socket left null and no threads started, every later sendMsg answers
            // CODE_NOT_READY.
            socket = null;
            return;
        }
        running = true;
        lastReceived = System.currentTimeMillis();
        // The receive thread keeps the socket it was started for, so after a replacement it ends
        // when that closed socket throws, and onFrame drops anything it read.
        final DatagramSocket current = socket;
        new Thread(() -> receiveRun(current), "GduCESocket-receive").start();
        timerThread = new Thread(this::timerRun, "GduCESocket-timer");
        timerThread.start();
    }

    public synchronized void closeConnSocket() {
        // Clearing running ends both loops; closing the socket makes a blocked receive throw, and
        // the interrupt wakes the timer from its sleep.
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
        failWaitings();
        linkLost();
    }

    public void addCycleAck(byte cmd, SocketCallBack callBack) {
        // Creates the list once per command; the contains check skips registering the same
        // callback twice.
        List<SocketCallBack> list = cycleCallBacks.computeIfAbsent(cmd, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(callBack))
            list.add(callBack);
    }

    public void removeCycleAck(byte cmd) {
        // Drops every callback registered for that command, not just one.
        cycleCallBacks.remove(cmd);
    }

    public void sendMsg(SocketCallBack socketCallBack, byte cmd, byte address, byte... data) {
        // The frame is built, and a serial used, even when it is not sent.
        GduFrame frame = createFrame(cmd, address, data);
        DatagramSocket current = socket;
        if (current == null || usbHadBreak) {
            // Answered at once on the caller's thread, and nothing is stored in waitings.
            if (socketCallBack != null)
                socketCallBack.callBack(CODE_NOT_READY, null);
            return;
        }
        if (socketCallBack != null)
            waitings.put(key(cmd, frame.frame_Serial), new Waiting(socketCallBack));
        byte[] bytes = FrameEncoder.encode(frame);
        try {
            current.send(new DatagramPacket(bytes, bytes.length, target));
        } catch (IOException e) {
            // A failed send is only logged; its waiting entry stays and ends later with
            // CODE_TIMEOUT.
            RonLog.LogE("GduCESocket send: " + e);
        }
    }

    /**
     * Synchronized so that callers on different threads never get the same serial from one
     * increment. The check byte comes from an encoding made while frame_CheckCode is still 0, and
     * encode also sets frame_length through getFrameLenght.
     */
    private synchronized GduFrame createFrame(byte cmd, byte to, byte... content) {
        GduFrame frame = new GduFrame();
        frame.frame_CMD = cmd;
        frame.frame_To = to;
        frame.frame_content = content;
        // Serials run 1, 2 … 127; the next increment gives -128, which is reset to 0, then 1
        // again.
        if (++serialCounter < 0)
            serialCounter = 0;
        frame.frame_Serial = serialCounter;
        frame.frame_CheckCode = XOR.xorCmd(FrameEncoder.encode(frame));
        return frame;
    }

    private static int key(byte cmd, byte serial) {
        // Masking stops negative bytes from sign-extending. For example, command 0xFE with serial
        // 5 gives 0xFE05, and command 0x10 with serial 5 gives 0x1005.
        return (cmd & 0xFF) << 8 | (serial & 0xFF);
    }

    private void receiveRun(DatagramSocket current) {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The loop ends when running is cleared, when the socket is closed, or on the first
        // receive error.
        while (running && !current.isClosed()) {
            try {
                current.receive(packet);
            } catch (IOException e) {
                break;
            }
            // decode copies the bytes out of the buffer, so the frame is not affected when the
            // next receive reuses it. A null result, meaning a bad frame, is skipped.
            GduFrame frame = FrameEncoder.decode(buffer, 0, packet.getLength());
            if (frame != null)
                onFrame(frame, current);
        }
    }

    private void onFrame(GduFrame frame, DatagramSocket current) {
        // Shares the lock with closeConnSocket and the timer, so a frame can't mark the link
        // connected in the middle of a close or a loss check. Listener calls made from here run on
        // the receive thread.
        synchronized (this) {
            // a frame read just before the socket was closed or replaced is dropped
            if (socket != current)
                return;
            lastReceived = System.currentTimeMillis();
            delayed = false;
            if (!connected) {
                connected = true;
                GlobalVariable.connStateEnum = ConnStateEnum.Conn_Sucess;
                if (onConnectListener != null)
                    onConnectListener.onConnect();
            }
        }
        // A matched reply removes its entry, so a duplicate reply falls through to the telemetry
        // and cyclic path. A reply taken by a waiting callback never reaches parseInfo or the
        // cyclic callbacks.
        Waiting waiting = waitings.remove(key(frame.frame_CMD, frame.frame_Serial));
        if (waiting != null) {
            waiting.callBack.callBack((byte) 0, frame);
            return;
        }
        if (parseInfo(frame) && onDataReceivedListener != null)
            onDataReceivedListener.onDataReceived(buildDroneInfo());
        List<SocketCallBack> list = cycleCallBacks.get(frame.frame_CMD);
        if (list != null) {
            for (SocketCallBack callBack : list)
                callBack.callBack((byte) 0, frame);
        }
    }

    private boolean parseInfo(GduFrame frame) {
        // Returns true only for the ten telemetry commands, each routed to its helper parser.
        switch (frame.frame_CMD) {
            case CMD_INFO_A -> droneInfoHelper.getDroneInfo_A(frame);
            case CMD_INFO_B -> droneInfoHelper.getDroneInfo_B(frame);
            case CMD_INFO_C -> droneInfoHelper.getDroneInfoC(frame);
            case CMD_INFO_D -> droneInfoHelper.getDroneInfoD(frame);
            case CMD_INFO_BC -> droneInfoHelper.getDroneInfoBC(frame);
            case CMD_INFO_BD -> droneInfoHelper.getDroneInfo_BD(frame);
            case CMD_HOLDER -> droneInfoHelper.getHolderInfo(frame);
            case CMD_RC_INFO -> droneInfoHelper.getRCInfo(frame);
            case CMD_WIFI_QUALITY -> droneInfoHelper.getWifiQuality(frame);
            case CMD_Z4B_IMG_INFO -> droneInfoHelper.parseZ4bIMGInfo(frame);
            default -> {
                return false;
            }
        }
        return true;
    }

    private DroneInfo buildDroneInfo() {
        DroneInfo droneInfo = new DroneInfo();
        droneInfo.setLatitude(GlobalVariable.GPS_Lat);
        droneInfo.setLongitude(GlobalVariable.GPS_Lon);
        // height_drone is in centimetres
        droneInfo.setHeight(GlobalVariable.height_drone / 100f);
        // A negative distance is reported as 0.
        droneInfo.setDistance(Math.max(0, GlobalVariable.flyDistance));
        // Combines both GPS velocity components and divides by 100; for example, 300 and 400 give
        // 500, reported as 5.0.
        droneInfo.setHorizontalVelocity((float) (Math.hypot(GlobalVariable.GPS_VELX, GlobalVariable.GPS_VELY) / 100.0));
        // The sign is flipped, so a xekf_VelD of 150 is reported as -1.5.
        droneInfo.setVerticalVelocity(-GlobalVariable.xekf_VelD / 100f);
        short planeAngle = GlobalVariable.planeAngle;
        // Maps negative headings into the 0–359 range; for example, -90 becomes 270.
        droneInfo.setPlaneAngle((short) (planeAngle < 0 ? planeAngle + 360 : planeAngle));
        droneInfo.setSatelliteNum(GlobalVariable.satellite_drone);
        droneInfo.setDronePower(GlobalVariable.power_drone);
        droneInfo.setRcPower(GlobalVariable.power_rc);
        droneInfo.setFlyState(GlobalVariable.droneFlyState);
        droneInfo.setPlaneHadLock(GlobalVariable.planeHadLock);
        droneInfo.setGimbalPitch(GlobalVariable.HolderPitch);
        droneInfo.setGimbalRoll(GlobalVariable.HolderRoll);
        droneInfo.setGimbalYaw(GlobalVariable.HolderYAW);
        return droneInfo;
    }

    private void timerRun() {
        while (running) {
            sendMsg(null, CMD_HEART, (byte) 0);
            long now = System.currentTimeMillis();
            for (Map.Entry<Integer, Waiting> entry : waitings.entrySet()) {
                // Only the caller whose remove returns the entry fires its callback, so an entry
                // answered, timed out or failed at the same moment is reported once.
                if (now - entry.getValue().sentAt > REPLY_TIMEOUT && waitings.remove(entry.getKey()) != null)
                    entry.getValue().callBack.callBack(CODE_TIMEOUT, null);
            }
            synchronized (this) {
                // Checked under the lock shared with onFrame, so a frame arriving at this moment
                // is counted either before the loss or after it, not in between.
                if (running && connected && now - lastReceived > DISCONNECT_TIME)
                    linkLost();
            }
            // delayed is cleared by every accepted frame, so this fires once per silence. For
            // example, with the last frame at 0, the delay is reported at the tick at 2000 and the
            // loss at the tick at 3500.
            if (connected && !delayed && now - lastReceived > DELAY_TIME) {
                delayed = true;
                if (onConnectListener != null)
                    onConnectListener.onConnectDelay(true);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void failWaitings() {
        for (Integer key : waitings.keySet()) {
            // Removes key by key, so an entry that another thread takes at the same moment is not
            // called twice.
            Waiting waiting = waitings.remove(key);
            if (waiting != null)
                waiting.callBack.callBack(CODE_TIMEOUT, null);
        }
    }

    private void linkLost() {
        // Returns unless connected, so a second loss or a close while already down reports
        // nothing. Both callers hold the lock.
        if (!connected)
            return;
        connected = false;
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_None;
        droneInfoHelper.hearHadBreak();
        if (onConnectListener != null)
            onConnectListener.onDisConnect();
    }
}
