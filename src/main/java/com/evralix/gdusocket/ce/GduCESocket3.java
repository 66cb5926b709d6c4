/*
 * Runs a UDP link that binds a DatagramSocket on a background thread and moves GduFrame3 frames
 * both ways with several worker threads. createSocket has to be called first: it starts the bind
 * retry loop, the FrameSender, a read thread, a write thread, a one-second connection checker and
 * a three-second heartbeat, and closeConnSocket clears the running flag and closes the socket
 * again. Callers build frames with createFrame3 or sendMsg3 and queue them through addSendFrame;
 * the write thread drains the bounded sendQueue and sends each packed frame to targetAddress. The
 * read thread validates each datagram, parses it in onRawData and routes it by command or flag to
 * FrameHandler parsers, the CycleAckManager and the registered listeners, while much decoded state
 * lives in GlobalVariable. Receive times feed checkConnection, which moves
 * GlobalVariable.connStateEnum between connected and not connected and queues a probe frame while
 * not connected.
 */
package com.evralix.gdusocket.ce;

import android.util.Log;

import com.evralix.CameraStatus;
import com.evralix.GimbalInfo;
import com.evralix.common.ConnStateEnum;
import com.evralix.common.ConnType;
import com.evralix.common.GlobalVariable;
import com.evralix.drone.DroneInfo;
import com.evralix.drone.Enum_FlyModel;
import com.evralix.drone.FlyingState;
import com.evralix.drone.GimbalType;
import com.evralix.drone.SignalInfo;
import com.evralix.gdusocket.FrameHandler;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.protocol.AbstractGduSocket;
import com.evralix.gdusocket.protocol.CycleAckManager;
import com.evralix.gdusocket.protocol.FrameEncoder;
import com.evralix.gdusocket.protocol.FrameParser;
import com.evralix.gdusocket.protocol.FrameSender;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.product.ComponentKey;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.socketmodel.GduSocketConfig3;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.DataUtil;
import com.evralix.util.XOR;
import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2File;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class GduCESocket3 extends AbstractGduSocket implements IGduSocket {
    /**
     * Bound of sendQueue: at 100 queued frames offer fails, so addSendFrame reports -2 to its
     * callback and checkConnection empties the whole queue.
     */
    private static final int QUEUE_CAPACITY = 100;
    private static final int QUEUE_CAPACITY_UNUSED_A = 5;

    private Thread readThread;
    private Thread writeThread;
    private Thread connCheckThread;
    /**
     * Loop condition of the read, write and connection-check runnables; volatile so a change made
     * by createSocket or closeConnSocket on another thread is seen by those loops.
     */
    private volatile boolean running;
    /**
     * Set through usbBreak; while true, each checkConnection pass that finds a state other than
     * Conn_None forces Conn_None and reports a disconnect, whatever the receive times are.
     */
    private boolean usbBroken;

    private String ip;
    private int port;

    /**
     * Assigned by the bind thread started in createSocket, which can finish after createSocket has
     * returned; volatile so the read and write loops, which wait while it is null, see the new
     * socket.
     */
    private volatile DatagramSocket socket;

    private Runnable sendRunnable;
    private Runnable receiveRunnable;
    private Runnable connCheckRunnable;
    private Thread heartbeatThread;

    /**
     * Listeners are called on the read thread after the matching frame is parsed, except
     * connectListener, which the connection-check thread also calls; most receive null and must
     * read the parsed data from GlobalVariable.
     */
    private IGduSocket.OnConnectListener connectListener;
    private IGduSocket.OnDataReceivedListener acDataListener;
    private IGduSocket.OnDataReceivedListener cameraDataListener;
    private IGduSocket.OnDataReceivedListener fcDataListener;
    private IGduSocket.OnDataReceivedListener batteryListener;
    private IGduSocket.OnDataReceivedListener remoteControllerListener;
    private IGduSocket.OnDataReceivedListener gimbalListener;
    private IGduSocket.OnDataReceivedListener cameraListener;
    private IGduSocket.OnDataReceivedListener vlCameraListener;
    private IGduSocket.OnDataReceivedListener irCameraListener;
    private IGduSocket.OnDataReceivedListener airLinkListener;
    private IGduSocket.OnDataReceivedListener rtkListener;

    private DatagramPacket receivePacket;

    private InetAddress resolvedAddress;
    /**
     * Destination of the datagrams sent by the write loop, resolved from the localIp argument of
     * createSocket; the port comes from GduSocketConfig3.TargetPort.
     */
    private InetAddress targetAddress;

    /**
     * receivePacket wraps this array, so each receive overwrites the same 1024 bytes and anything
     * kept past one datagram has to be copied.
     */
    private byte[] receiveBuffer = new byte[1024];

    /**
     * Filled by addSendFrame and checkConnection, taken from by the write thread, and emptied by
     * checkConnection when an offer fails.
     */
    private BlockingQueue<GduFrame3> sendQueue;
    private CycleAckManager cycleAckManager;
    private FrameSender frameSender;
    private FrameParser frameParser;
    private FrameHandler frameHandler;

    /**
     * Gates addSendFrame: false while createSocket sets up, true once its threads are started and
     * again after each reconnectThreads pass.
     */
    private boolean ready;
    /**
     * Shared by all four frame builders, each incrementing it before use, so serials run 1 to 127,
     * then 0 and upward again, never negative.
     */
    private byte serialCounter;
    private boolean recording = false;

    /**
     * Epoch seconds of the last counted received frame. It is 0 until one arrives after
     * createSocket.
     */
    private int lastRecvTime;
    private String localIp;
    private Map<Byte, Byte> ackCallbacks;
    private SocketCallBack connCallBack;
    private boolean usbHadBreak;
    /**
     * These three values pick the frames whose bytes are hex-dumped by logRtcmData on send and
     * receive; the message id is also tested in updateComponentState.
     */
    private final byte localSysId = 2;
    private final byte localComId = 31;
    private final short localMsgId = 769;
    private int retryTimes;
    private int pendingCount;
    private boolean pending;
    private boolean reportEnabled;

    /**
     * Keeps a single heartbeat: a live one is interrupted first, then a new thread calls
     * reconnectThreads every 3 seconds until it is interrupted.
     */
    private void startHeartbeat() {
        if (this.heartbeatThread != null && this.heartbeatThread.isAlive()) {
            this.heartbeatThread.interrupt();
            this.heartbeatThread = null;
        }

        Thread heartbeatThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(3000L);
                        GduCESocket3.this.reconnectThreads();
                    } catch (InterruptedException e) {
                        // replaced by a newer heartbeat, or the socket was closed
                        return;
                    }
                }
            }
        });
        this.heartbeatThread = heartbeatThread;
        this.heartbeatThread.start();
    }

    /**
     * 重连线程
     */
    private void reconnectThreads() {
        // Nothing is revived while connected; the restarts below run only while GlobalVariable
        // reports no successful connection.
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            return;
        }
        // The read loop ends for good on an IOException, such as receive failing on a closed
        // socket, so an ended read thread is replaced by a new Thread running the same
        // receiveRunnable; a null thread is left alone.
        boolean reconnect = readThread != null && !readThread.isAlive();
        if (reconnect) {
            readThread.interrupt();
            readThread = null;
            readThread = new Thread(receiveRunnable);
            RonLog.LogD("test readThread start");
            readThread.start();
        }
        if (connCheckThread != null && !connCheckThread.isAlive()) {
            // 已结束的线程不能再次 start，需新建
            connCheckThread = new Thread(connCheckRunnable);
            connCheckThread.start();
        }
        // Re-opens addSendFrame after each pass, even before the socket is bound; queued frames
        // then wait in sendQueue until the write loop can take them.
        ready = true;
    }

    /**
     * 检查连接是否正常
     */
    private void checkConnection() {
        // Works in whole epoch seconds, the same unit onRawData stores in lastRecvTime.
        int nowSecond = (int) (System.currentTimeMillis() / 1000);
        if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_None) {
            // lastRecvTime above 1000 means a frame was counted since createSocket set it to 0.
            // Example: last frame at second T, a check at T+9 gives 9 > 8 and the link is dropped,
            // at T+8 it is kept; usbBroken forces the drop without any timing.
            if (lastRecvTime > 1000 && nowSecond - lastRecvTime > 8 || usbBroken) {
                GlobalVariable.connStateEnum = ConnStateEnum.Conn_None;
                GlobalVariable.ppsspsIndex = -1;
                GlobalVariable.planeHadLock = true;
                connectListener.onDisConnect();
                RonLog.LogD("test 断开连接");
                RonLog2File.getSingle().saveData("tuchuan ceshi：：：translate disconnect");
            }
            // Example: last frame at T, a check at T+3 sets the delay flag; gaps of 3 to 8 seconds
            // report delay on every pass, while at T+9 the branch above has already set Conn_None
            // and this test fails.
            if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess && lastRecvTime > 1000 && nowSecond - lastRecvTime > 2
            ) {
                GlobalVariable.wifiDelay = true;
                connectListener.onConnectDelay(true);
                RonLog2File.getSingle().saveData("tuchuan ceshi：：：translate delay");
                RonLog.LogD("test wifi延迟过大====================");
            }
            // Only a connected state stops here, so the probe below is queued on every pass that
            // ends in any other state, including the pass that has just dropped the link.
            if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
                return;
            }
        } else {
            // With state Conn_None the link counts as up only if a frame was counted in the same
            // epoch second as this check. Right after createSocket lastRecvTime is 0, so nothing
            // changes until a frame arrives; the pass that connects still falls through and queues
            // one probe.
            if ((nowSecond - lastRecvTime) < 1 && GlobalVariable.connStateEnum != ConnStateEnum.Conn_Sucess) {
                GlobalVariable.connStateEnum = ConnStateEnum.Conn_Sucess;
                connectListener.onConnect();
            }
        }
        // Fourteen-byte probe payload; bytes 9 to 12 are then overwritten with the four bytes
        // int2byte(6) returns, in the order that helper returns them.
        byte[] frameContent = new byte[]{4, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};

        byte[] data = ByteUtilsLowBefore.int2byte(6);
        frameContent[9] = data[0];
        frameContent[10] = data[1];
        frameContent[11] = data[2];
        frameContent[12] = data[3];
        // Uses the six-argument createFrame3 with message id 10, destination system 1, component
        // 0, type 0 and flag 0, and consumes a serial like any other frame.
        GduFrame3 f = createFrame3((short) 10, (byte) 1, (byte) 0, (byte) 0, (byte) 0, frameContent);
        // A full queue is not retried; every waiting frame is dropped instead, so a later pass can
        // enqueue again.
        if (!sendQueue.offer(f)) {
            sendQueue.clear();
        }
    }

    /**
     * Only wires collaborators and the three runnables; no socket or thread exists until
     * createSocket runs.
     */
    public GduCESocket3() {
        running = false;
        sendQueue = new LinkedBlockingDeque<>(QUEUE_CAPACITY);
        cycleAckManager = new CycleAckManager();
        frameSender = new FrameSender(this);
        ackCallbacks = new HashMap<>();
        frameParser = new FrameParser();
        frameHandler = new FrameHandler();
        sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    while (GduCESocket3.this.running) {
                        // The bind thread may not have created the socket yet; until it does, the
                        // loop retries without taking frames, so queued frames keep their order.
                        if (GduCESocket3.this.socket == null) {
                            continue;
                        }
                        // Waits at most one second, so running is checked again about once a
                        // second even when the queue is empty.
                        GduFrame3 f = GduCESocket3.this.sendQueue.poll(1, TimeUnit.SECONDS);
                        if (f == null) {
                            continue;
                        }
                        // A frame taken while RC_usb_hadConn is not 1 and isRCSEE is false is
                        // discarded, not put back.
                        if (GlobalVariable.RC_usb_hadConn != 1 && !GlobalVariable.isRCSEE) {
                            continue;
                        }
                        byte[] data = FrameParser.pack(f);
                        // Frames addressed to system 2, component 31, message 769 get a hex dump
                        // of their packed bytes.
                        if (f.frameDesSysID == localSysId && f.frameDesComID == localComId && f.frameMsgID == localMsgId) {
                            RonLog.LogD("test msg send msg Com " + f.frameDesComID + " SN " + f.frameSerial);
                            logRtcmData(" send ", data, data.length);
                        }
                        DatagramPacket packet = new DatagramPacket(data, 0, data.length, targetAddress, GduSocketConfig3.TargetPort);
                        // A send failure only prints the stack trace; that frame is lost and the
                        // loop continues.
                        try {
                            GduCESocket3.this.socket.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt from closeConnSocket reaches the poll and ends the write
                    // thread here.
                    e.printStackTrace();
                }

            }
        };
        this.receiveRunnable = new Runnable() {
            @Override
            public void run() {
                while (GduCESocket3.this.running) {
                    try {
                        // Same wait for the bind thread as in the send loop.
                        if (GduCESocket3.this.socket == null) {
                            continue;
                        }
                        // Blocks until a datagram arrives; getData returns receiveBuffer itself,
                        // so these bytes stay valid only until the next receive.
                        GduCESocket3.this.socket.receive(GduCESocket3.this.receivePacket);
                        int length = GduCESocket3.this.receivePacket.getLength();
                        byte[] bytes = GduCESocket3.this.receivePacket.getData();
                        if (GlobalVariable.connType == ConnType.MGP03_RC_USB && GduCESocket3.this.receivePacket.getAddress().getHostAddress().equals("192.168.1.1")) {
                            continue;
                        }
                        // Message id is read from bytes 8 and 9 before any length check and only
                        // serves the logging test, which compares bytes 4 and 5 with the same
                        // three values as the send side.
                        short msgID = ByteUtilsLowBefore.byte2short(bytes, 8);
                        if (bytes[4] == localSysId && bytes[5] == localComId && msgID == localMsgId) {
                            RonLog.LogD("test msg receive SN readRun Com " + bytes[5] + " msgid " + msgID + " SN " + bytes[10]);
                            logRtcmData(" receive ", bytes, length);
                        }
                        if (length != 0) {
                            //帧头长度
                            int loadStart = 14;
                            // Bit 3 of byte 3 makes the header one byte longer.
                            if ((bytes[3] & 0x08) >> 3 == 1) {
                                loadStart = 15;
                            }
                            //加上数据部分得到帧总长度
                            int loadLength = GduCESocket3.this.frameParser.getContentLength(bytes, 0) + loadStart;
                            // Example: content length 20 with bit 3 clear gives 34 bytes in total,
                            // with it set 35; totals above 256 or below 3 drop the datagram.
                            if (loadLength > 256 || loadLength < 3) {
                                RonLog.LogE("get Data length Err:" + loadLength);
                                continue;
                            }
                            // checkFrame validates that span from the packet offset, which is 0
                            // for the packet built in createSocket; only passing frames reach
                            // onRawData.
                            if (GduCESocket3.this.frameParser.checkFrame(bytes, GduCESocket3.this.receivePacket.getOffset(), loadLength)) {
                                // Any exception while parsing or dispatching one frame is
                                // swallowed, so a bad frame does not stop the read loop.
                                try {
                                    GduCESocket3.this.onRawData(bytes, GduCESocket3.this.receivePacket.getOffset(), loadLength);
                                } catch (Exception e) {
                                    String droneString = Integer.toHexString(bytes[4]) + " " + msgID;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException, such as receive failing after closeConnSocket closes the
                        // socket, ends this thread; reconnectThreads may start a new one later.
                        e.printStackTrace();
                        break;
                    }
                }

            }
        };
        connCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // closeConnSocket does not interrupt this thread, so it stops after its current
                // one-second sleep once running is false.
                try {
                    while (GduCESocket3.this.running) {
                        GduCESocket3.this.checkConnection();
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs on the read thread for frames that passed checkFrame. Connection frames are tested
     * first, so a frame accepted by isInternalFrame never reaches the flag branches; frames with a
     * flag other than 1, 2 or 3 are dropped after the time update.
     */
    private void onRawData(byte[] data, int start, int length) {
        GduFrame3 frame = FrameParser.parse(data, start, length);
        // Frames from source system 3 leave lastRecvTime alone, so on their own they never keep
        // the link alive or mark it connected.
        if (frame.frameSrcSysID != 3) {
            lastRecvTime = (int) (System.currentTimeMillis() / 1000);
        }

        if (isInternalFrame(frame)) {
            handleConnFrame(frame);
        } else if (frame.frameFlag == 3) {
            handleFlag3(frame, data, length);
        } else if (frame.frameFlag == 2) {
            handleFlag2(frame, data, length);
        } else if (frame.frameFlag == 1) {
            dispatchToCycleAck(frame);
        }
    }

    /**
     * Flag-1 frames go to CycleAckManager together with frameSender.
     */
    private void dispatchToCycleAck(GduFrame3 frame) {
        if (frame.frameMsgID == 19) {
            RonLog.LogD("");
        }
        cycleAckManager.onCycleFrame(frame, frameSender);
    }

    /**
     * Flag-2 and flag-3 frames take the same path through dispatchFrame.
     */
    private void handleFlag2(GduFrame3 frame, byte[] data, int length) {
        dispatchFrame(frame, data, length);
    }

    private void handleFlag3(GduFrame3 frame, byte[] data, int length) {
        dispatchFrame(frame, data, length);
    }

    /**
     * Frames from source system 2 first pass through updateComponentState, which may rewrite
     * frameCMD for message ids 769, 768 and 19; the rewritten values match no case label below, so
     * those frames end in the default branch, as does any command not listed.
     */
    private void dispatchFrame(GduFrame3 frame, byte[] data, int length) {
        if (frame.frameSrcSysID == 2) {
            updateComponentState(frame);
        }
        switch (frame.frameCMD) {
            case 16842753 -> {
                frameHandler.parseFlightInfo(frame);
                // data is the shared receive buffer that the next datagram overwrites, so the
                // whole frame, its first length bytes, is copied before it is kept in
                // GlobalVariable.
                byte[] infoData = new byte[length];
                System.arraycopy(data, 0, infoData, 0, length);
                GlobalVariable.fcInfo1 = infoData;
                // The listener gets null; its data has to be read from GlobalVariable, such as
                // fcInfo1.
                if (fcDataListener != null) {
                    fcDataListener.onDataReceived(null);
                }
                if (connectListener != null) {
                    connectListener.onComponentChange(ComponentKey.FLIGHT_CONTROLLER);
                }
            }
            case 16842754 -> {
                frameHandler.parseFlightInfoSync(frame);
                byte[] infoData = new byte[length];
                System.arraycopy(data, 0, infoData, 0, length);
                GlobalVariable.fcInfo2 = infoData;
            }
            case 16842763 ->
                frameHandler.parseFcSimulationStatus(frame);
            // These two commands are accepted and ignored; listing them keeps them out of the
            // default branch and so away from cycleAckManager.
            case 16842767, 17039362 -> {

            }
            case 16908290 ->
                frameHandler.parseAirLinkFreqList(frame);
            case 16908292 ->
                frameHandler.parseGimbalAngle(frame);
            case 16908321 ->
                frameHandler.parseAirLinkFreqCfg(frame);
            case 17039361 ->
                frameHandler.parseRcSendChannel(frame);
            case 17039364 -> {
                frameHandler.parseAcInfo(frame);
                if (acDataListener != null) {
                    acDataListener.onDataReceived(GlobalVariable.planType);
                }
            }
            // Three command values share the power handler, and the battery listener gets
            // GlobalVariable.sBattery1InfoZ4C whichever of them arrived.
            case 17301508, 18022404, 29884420 -> {
                frameHandler.parsePowerManageInfo(frame);
                if (batteryListener != null) {
                    batteryListener.onDataReceived(GlobalVariable.sBattery1InfoZ4C);
                }
                if (connectListener != null) {
                    connectListener.onComponentChange(ComponentKey.BATTERY);
                }
            }
            case 17367043 ->
                frameHandler.parseComponentUpdateInfo(frame);
            case 17432577 -> {
                frameHandler.parseRtkInfo(frame);
                if (rtkListener != null) {
                    rtkListener.onDataReceived(null);
                }
            }
            case 17563658 -> {
                frameHandler.parseAuxLinkSyncInfo(frame);
            }
            case 18022402 ->
                frameHandler.parseBatteryStatus(frame);
            case 18415617 -> {
                frameHandler.parseLensInfo(frame);
            }
            case 18481153 ->
                frameHandler.parseAirLinkSyncInfo(frame);
            case 50397187 -> {
                // One command carries two layouts told apart by payload length: under 20 bytes it
                // is parsed as air-link info, 20 or more as component update info; the listener
                // and the AIR_LINK change fire in both cases.
                if (frame.frameLength < 20) {
                    frameHandler.parseAirLinkInfo(frame);
                } else {
                    frameHandler.parseComponentUpdateInfo(frame);
                }
                if (airLinkListener != null) {
                    airLinkListener.onDataReceived(null);
                }
                if (connectListener != null) {
                    connectListener.onComponentChange(ComponentKey.AIR_LINK);
                }
            }
            case 50528261 -> {
                frameHandler.parseRemoteControllerInfo(frame);
                if (remoteControllerListener != null) {
                    remoteControllerListener.onDataReceived(null);
                }
                if (connectListener != null) {
                    connectListener.onComponentChange(ComponentKey.REMOTE_CONTROLLER);
                }
            }
            default -> {
                cycleAckManager.onFrame(frame);
            }
        }
    }

    /**
     * 处理云台与相机的状态帧
     */
    private void updateComponentState(GduFrame3 frame) {
        if (frame != null) {
            // Message id picks the listener: 2 and 6 gimbal, 3 camera, 5 the VL camera, 4 the IR
            // camera, other ids none; only gimbal and camera also report a component change.
            // Listeners fire before parseGimbalCameraInfo parses this frame.
            switch (frame.frameMsgID) {
                case 6:
                case 2: {
                    if (gimbalListener != null) {
                        gimbalListener.onDataReceived(null);
                    }
                    if (connectListener != null) {
                        connectListener.onComponentChange(ComponentKey.GIMBAL);
                    }
                    break;
                }
                case 3: {
                    if (cameraListener != null) {
                        cameraListener.onDataReceived(null);
                    }
                    if (connectListener != null) {
                        connectListener.onComponentChange(ComponentKey.CAMERA);
                    }
                    break;
                }
                case 5: {
                    if (vlCameraListener != null) {
                        vlCameraListener.onDataReceived(null);
                    }
                    break;
                }
                case 4: {
                    if (irCameraListener != null) {
                        irCameraListener.onDataReceived(null);
                    }
                    break;
                }
            }
        }
        frameHandler.parseGimbalCameraInfo(frame);
        // The command is rewritten after parsing; dispatchFrame then switches on the new value,
        // which no case label matches, so these frames reach cycleAckManager.onFrame carrying the
        // rewritten command.
        if (frame.frameMsgID == localMsgId) {
            frame.frameCMD = 33555201;
        } else if (frame.frameMsgID == 768) {
            frame.frameCMD = 33555200;
        } else if (frame.frameMsgID == 19) {
            frame.frameCMD = 33554451;
        }
    }

    /**
     * Handles frames picked out by isInternalFrame; a command not listed here is dropped.
     */
    private void handleConnFrame(GduFrame3 frame) {
        switch (frame.frameCMD) {
            case 16777226:
                // The first payload byte is the response code; only 0 connects, and only when not
                // already connected, so onConnect fires once per connection regardless of
                // checkConnection's timing rule.
                int respCode = frame.frameContent[0];
                RonLog.LogD("test CYCLE_ACK_REQUEST_CONNECT " + respCode);
                if (respCode == 0) {
                    if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_Sucess) {
                        GlobalVariable.connStateEnum = ConnStateEnum.Conn_Sucess;
                        connectListener.onConnect();
                    }
                }
                break;

            // These five commands are handed to cycleAckManager.onFrame.
            case 17891328:
            case 17891329:
            case 17891335:
            case 17891336:
            case 17891337:
                cycleAckManager.onFrame(frame);
                break;

            default:
                break;
        }
    }

    /**
     * Example: a frame from system 1, component 17 with message id 12 is internal; with message id
     * 13 it is not and goes on to the flag checks in onRawData.
     */
    private boolean isInternalFrame(GduFrame3 frame) {
        if (frame.frameCMD == 16777226) {
            return true;
        }
        return frame.frameSrcSysID == 1 &&
                frame.frameSrcComID == 17 &&
                frame.frameMsgID != 13;
    }

    /**
     * Returns early unless reportEnabled is set; otherwise fills a DroneInfo from GlobalVariable
     * fields and records the chosen fly model in GlobalVariable.sCurrentFlyModel.
     */
    private void reportDroneInfo(GduFrame frame) {
        if (!reportEnabled) {
            return;
        }
        DroneInfo droneInfo = new DroneInfo();
        // Negative distances are reported as 0.
        float distance = GlobalVariable.flyDistance < 0 ? 0.0F : (float) GlobalVariable.flyDistance;
        droneInfo.setDistance(distance);
        droneInfo.setPlaneHadLock(GlobalVariable.planeHadLock);
        // droneFlyState 1, which getFlyingState maps to Ground, forces height 0; otherwise
        // height_drone is divided by 100, so 1234 becomes 12.34.
        float height_drone = GlobalVariable.droneFlyState == 1 ? 0.0F : (float) GlobalVariable.height_drone / 100.0F;
        droneInfo.setFlyControlSimulation(GlobalVariable.flyControlSimulation);
        droneInfo.setAltitude(DataUtil.reserveFloat(GlobalVariable.altitude_drone, 2));
        droneInfo.setHeight(DataUtil.reserveFloat(height_drone, 2));
        droneInfo.setFlyingState(getFlyingState());
        droneInfo.setDronePower(GlobalVariable.power_drone);
        droneInfo.setRcPower(GlobalVariable.power_rc);
        droneInfo.setLatitude(GlobalVariable.GPS_Lat);
        droneInfo.setLongitude(GlobalVariable.GPS_Lon);
        droneInfo.setRtkModel(GlobalVariable.rtk_model);
        droneInfo.setRtkType((byte) GlobalVariable.sRTKType);
        // FlyTimeOnSky is multiplied by 1000 before it is stored.
        droneInfo.setFlyTime(GlobalVariableTest.FlyTimeOnSky * 1000);
        droneInfo.setComputerStickConnected(GlobalVariable.isComputerStickConnected);
        // xekf_VelD is negated and divided by 100: 150 gives -1.5.
        droneInfo.setVerticalVelocity((float) (-GlobalVariable.xekf_VelD) / 100.0F);
        short y = GlobalVariableTest.y_velocity;
        short x = GlobalVariable.xekf_VelX;
        // Speed is the hypotenuse of the two components over 100, then truncated, not rounded, to
        // two decimals: y 400 and x 300 give 5.0, and 5.678 would become 5.67.
        float horizontalVelocity = (float) (Math.sqrt(y * y + x * x) / 100.0);
        horizontalVelocity = (int) (horizontalVelocity * 100.0F) / 100.0F;
        short planeAngle = GlobalVariable.planeAngle;
        // Only negative angles are shifted: -90 becomes 270.
        if (planeAngle < 0) {
            planeAngle += 360;
        }
        droneInfo.setHorizontalVelocity(horizontalVelocity);
        droneInfo.setPlaneAngle(planeAngle);
        // Satellite counts above 50 are reported as 0.
        if (GlobalVariable.satellite_drone > 50) {
            droneInfo.setSatelliteNum(0);
        } else {
            droneInfo.setSatelliteNum(GlobalVariable.satellite_drone);
        }
        droneInfo.setGimbalInfo(buildGimbalInfo());
        if (GlobalVariable.isKuXin) {
            SignalInfo signalInfo = new SignalInfo();
            signalInfo.setGrdSignalQuality(GlobalVariable.arlink_grdSignalQuality);
            signalInfo.setSkySignalQuality(GlobalVariable.arlink_skySignalQuality);
            droneInfo.setSignalInfo(signalInfo);
        }

        // DroneFlyMode 0 wins over flyMode; otherwise flyMode 0 gives ATTI, and any flyMode other
        // than 0 or 1 keeps the Nomal_MODEL default.
        Enum_FlyModel flyModel = Enum_FlyModel.Nomal_MODEL;
        if (GlobalVariable.DroneFlyMode == 0) {
            flyModel = Enum_FlyModel.SPORT_MODEL;
        } else if (GlobalVariable.flyMode == 0) {
            flyModel = Enum_FlyModel.ATTI_MODEL;
        } else if (GlobalVariable.flyMode == 1) {
            flyModel = Enum_FlyModel.Nomal_MODEL;
        }
        droneInfo.setFlyModel(flyModel);
        GlobalVariable.sCurrentFlyModel = flyModel;
    }

    /**
     * Angles are integer-divided by 100, truncating toward zero: 4550 gives 45 and -4550 gives
     * -45. A null camera status falls back to PREPARE_TAKE_PICTURE, and the gimbal type is set
     * only when GlobalVariable holds one.
     */
    private GimbalInfo buildGimbalInfo() {
        GimbalInfo gimbalInfo = new GimbalInfo();
        gimbalInfo.setSn(GlobalVariable.sGimbalSN);
        gimbalInfo.setPitchAngle((short) (GlobalVariable.HolderPitch / 100));
        gimbalInfo.setRollAngle((short) (GlobalVariable.HolderRoll / 100));
        gimbalInfo.setYawAngle((short) (GlobalVariable.HolderYAW / 100));
        gimbalInfo.setVersion(GlobalVariable.gimbelVersion);
        gimbalInfo.setHadSD(GlobalVariable.insertSD);
        if (GlobalVariable.gimbalType != null) {
            gimbalInfo.setGimbalType(GlobalVariable.gimbalType.getKey());
        }
        if (GlobalVariable.sCameraStatus != null) {
            gimbalInfo.setStatus(GlobalVariable.sCameraStatus);
        } else {
            gimbalInfo.setStatus(CameraStatus.PREPARE_TAKE_PICTURE);
        }

        return gimbalInfo;
    }


    /**
     * Maps droneFlyState 0 to 4; any other value leaves the Ground default.
     */
    private FlyingState getFlyingState() {
        FlyingState flyingState = FlyingState.Ground;
        switch (GlobalVariable.droneFlyState) {
            case 0:
                flyingState = FlyingState.Fling;
                break;
            case 1:
                flyingState = FlyingState.Ground;
                break;
            case 2:
                flyingState = FlyingState.Takeoff;
                break;
            case 3:
                flyingState = FlyingState.Landing;
                break;
            case 4:
                flyingState = FlyingState.Hovering;
                break;
        }
        return flyingState;
    }

    /**
     * Writes the first length bytes as hex, each followed by a comma, to the debug log and the
     * file log; length bounds the dump because the receive buffer is larger than the datagram.
     */
    private void logRtcmData(String tag, byte[] data, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            stringBuilder.append(DataUtil.byte2Hex(data[i]) + ",");
        }
        RonLog.LogD("test rtcm ripe " + tag + "   " + stringBuilder.toString());
        RonLog2File.getSingle().saveData(stringBuilder.toString());
    }


    /**
     * Takes effect on the next checkConnection pass, about a second later at most.
     */
    public void usbBreak(boolean isBreak) {
        this.usbBroken = isBreak;
    }

    public void setIsRecord(boolean isRecord) {
        this.recording = isRecord;
    }

    /**
     * ip and port are stored before the lookup, so they change even when resolution fails and
     * false is returned; the bind thread of createSocket reads these fields on each attempt.
     */
    public boolean setIpAndPort(String ip, int port) {
        try {
            this.ip = ip;
            this.port = port;
            resolvedAddress = InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only refreshes resolvedAddress; ip and port keep their values, and false means the host
     * could not be resolved.
     */
    public boolean resetIpAndPort(String ip, int port) {
        try {
            resolvedAddress = InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setConnCallBack(SocketCallBack connCallBack) {
        this.connCallBack = connCallBack;
    }

    public void setOnConnectListener(IGduSocket.OnConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setACDataReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.acDataListener = listener;
    }

    public void setCameraDataReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.cameraDataListener = listener;
    }

    public void setFCDataReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.fcDataListener = listener;
    }

    public void setOnBatteryReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.batteryListener = listener;
    }

    public void setOnRemoteControllerListener(IGduSocket.OnDataReceivedListener listener) {
        this.remoteControllerListener = listener;
    }

    public void setGimbalReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.gimbalListener = listener;
    }

    public void setCameraReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.cameraListener = listener;
    }

    public void setVLCameraStateReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.vlCameraListener = listener;
    }

    public void setIRCameraStateReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.irCameraListener = listener;
    }

    public void setAirLinkReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.airLinkListener = listener;
    }

    public void setRTKReceivedListener(IGduSocket.OnDataReceivedListener listener) {
        this.rtkListener = listener;
    }

    /**
     * The byte overload keys the callback by frame serial and the int overload by command; the
     * static type of the argument picks which one runs.
     */
    public void addCycleAck(byte Frame_Serial, SocketCallBack3 callBack) {
        cycleAckManager.addCycleAck(Frame_Serial, callBack);
    }

    public void addCycleAck(int Frame_CMD, SocketCallBack3 callBack) {
        cycleAckManager.addCycleAck(Frame_CMD, callBack);
    }

    /**
     * Removal has short, byte and int overloads forwarded to the matching CycleAckManager method;
     * a literal needs a cast to reach the short or byte one, as onDestroy does.
     */
    public void removeCycleAck(short cmd) {
        cycleAckManager.removeCycleAck(cmd);
    }

    public void removeCycleAck(byte frameSerial) {
        cycleAckManager.removeCycleAck(frameSerial);
    }

    public void removeCycleAck(int frameCmd) {
        cycleAckManager.removeCycleAck(frameCmd);
    }

    /**
     * Callback codes: -4 when not ready, -2 when the queue is full, both with false returned. On
     * success the wait-ack entry is registered with frameSender under the frame's serial and
     * command, only when a callback is given, and after the frame is already in the queue.
     */
    public boolean addSendFrame(GduFrame3 frame, SocketCallBack3 callBack) {
        if (!ready) {
            if (callBack != null) {
                callBack.callBack((byte) -4, null);
            }
            return false;
        }
        if (sendQueue.offer(frame)) {
            if (callBack != null) {
                this.frameSender.addWaitAck(frame.frameSerial, frame.frameCMD, (byte) 0, callBack, frame);
            }
            return true;
        } else {
            if (callBack != null) {
                callBack.callBack((byte) -2, null);
            }
            return false;
        }
    }

    /**
     * Returns false at once while a read thread is alive, so the old link must be closed first. A
     * null or blank ip also returns false, but only after ip, port, localIp and ready have been
     * updated.
     */
    public boolean createSocket(String ip, String localIp, int port, int remotePort) {
        if (readThread != null && readThread.isAlive()) {
            return false;
        }
        this.ip = ip;
        this.port = port;
        this.localIp = localIp;
        // remotePort replaces the shared GduSocketConfig3.TargetPort only when isRCSEE is set;
        // otherwise the existing target port stays and remotePort is ignored.
        if (GlobalVariable.isRCSEE) {
            GduSocketConfig3.TargetPort = remotePort;
        }
        // Keeps addSendFrame refusing frames until the threads below are started.
        this.ready = false;
        if (ip != null && ip.trim().length() != 0) {
            if (this.socket != null) {
                if (!this.socket.isClosed()) {
                    this.socket.close();
                }
                this.socket = null;
            }
            try {
                // The packet wraps receiveBuffer at offset 0 with its full length.
                this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
            } catch (Exception e) {
            }

            try {
                // Outgoing datagrams go to localIp, while the bind below uses ip and port; a
                // resolution failure reaches the catch below and returns false before any worker
                // thread starts.
                this.targetAddress = InetAddress.getByName(localIp);
                if (this.socket != null) {
                    this.socket.close();
                    this.socket = null;
                }
                // Binding runs off the calling thread, so createSocket can return true and set
                // ready before the socket exists; the read and write loops wait for it.
                new Thread(new Runnable() {
                    public void run() {
                        boolean hadBind = false;
                        //未绑定时一直尝试绑定
                        while (!hadBind) {
                            try {
                                // Each attempt re-reads ip and port, so setIpAndPort during
                                // retries changes the next attempt; the one-second sleep comes
                                // before every attempt, the first included.
                                InetAddress address = InetAddress.getByName(GduCESocket3.this.ip);
                                Thread.sleep(1000);
                                socket = new DatagramSocket(GduCESocket3.this.port, address);
                            } catch (SocketException e) {
                                Log.i("test ", "test IP地址转换出错 " + e.getMessage());
                                RonLog2File.getSingle().saveData("test IP地址转换出错22 " + e.getMessage());
                                // Every failure retries; the loop ends only on a successful bind.
                                continue;
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                                RonLog2File.getSingle().saveData("test IP地址转换出错333 " + e.getMessage());
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                RonLog2File.getSingle().saveData("test IP地址转换出错4444 " + e.getMessage());
                                continue;
                            }
                            hadBind = true;
                            Log.i("test ", "test 绑定IP " + GduCESocket3.this.ip + " Port " + GduCESocket3.this.port);
                            RonLog2File.getSingle().saveData("test 绑定IP " + GduCESocket3.this.ip + " Port " + GduCESocket3.this.port);
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // running must be true before the loops start, or each would exit on its first check.
            this.running = true;
            this.frameSender.start();
            this.readThread = new Thread(this.receiveRunnable);
            this.readThread.start();
            this.writeThread = new Thread(this.sendRunnable);
            this.writeThread.start();
            // This clears the liveness clock, so neither a stale time nor this moment counts as a
            // received frame: only a frame that arrives marks the link connected.
            this.lastRecvTime = 0;
            this.connCheckThread = new Thread(this.connCheckRunnable);
            this.connCheckThread.start();
            this.ready = true;
            // Restarts the heartbeat, interrupting any earlier one.
            startHeartbeat();
            return true;
        } else {
            return false;
        }
    }

    public void isUsbHadBreak(boolean usbHadBreak) {
        this.usbHadBreak = usbHadBreak;
    }

    /**
     * running is cleared first so no loop begins another pass. Closing the socket makes a blocked
     * receive throw and end the read loop, interrupting the write thread ends its poll, and the
     * connection-check thread is left to stop after its current sleep.
     */
    public void closeConnSocket() {
        this.running = false;
        if (this.readThread != null && this.readThread.isAlive()) {
            this.readThread.interrupt();
        }

        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
            this.receivePacket = null;
        }

        if (this.writeThread != null && this.writeThread.isAlive()) {
            this.writeThread.interrupt();
        }

        if (this.frameSender != null) {
            this.frameSender.stop();
        }

        if (this.heartbeatThread != null) {
            this.heartbeatThread.interrupt();
        }
    }

    public void sendMsg(SocketCallBack callBack, byte cmd, byte to, byte... content) {
        this.sendMsg(false, callBack, cmd, to, content);
    }

    public void sendMsg_2(SocketCallBack callBack, short cmd2, byte to, byte... content) {
        GduFrame frame = this.createFrame2(cmd2, to, content);
        frame.isUpdate = false;
    }

    public void sendMsg(boolean isUpdate, SocketCallBack callBack, byte cmd, byte to, byte... content) {
        GduFrame frame = this.createFrame(cmd, to, content);
        frame.isUpdate = isUpdate;
    }

    /**
     * The boolean from addSendFrame is dropped, so a rejected frame is reported only through
     * callBack, and not at all when it is null.
     */
    public void sendMsg3(SocketCallBack3 callBack, short cmd, byte desSysID, byte desComID, byte flag, byte... content) {
        GduFrame3 frame = this.createFrame3(cmd, desSysID, desComID, flag, content);
        addSendFrame(frame, callBack);
    }

    public void sendMsg3(SocketCallBack3 callBack, short cmd, byte desSysID, byte desComID, byte frameType, byte flag, byte... content) {
        GduFrame3 frame = this.createFrame3(cmd, desSysID, desComID, frameType, flag, content);
        addSendFrame(frame, callBack);
    }

    /**
     * frameCMD comes from FrameParser.buildCmd over destination system, component and message id,
     * and is the value dispatchFrame switches on and addSendFrame registers for acknowledgement.
     */
    public GduFrame3 createFrame3(short cmdID, byte desSysID, byte desComID, byte flag, byte... content) {
        GduFrame3 frame = new GduFrame3();
        frame.frameContent = content;
        frame.frameDesSysID = desSysID;
        frame.frameDesComID = desComID;
        frame.frameMsgID = cmdID;
        frame.frameFlag = flag;
        frame.frameLength = (short) content.length;
        frame.frameCMD = FrameParser.buildCmd(desSysID, desComID, cmdID);
        // ++ on a byte wraps 127 to -128, which is below -5 and resets to 0, so from 0 the serials
        // go 1 to 127, then 0, 1 and onward.
        if (++this.serialCounter < -5) {
            this.serialCounter = 0;
        }

        frame.frameSerial = this.serialCounter;
        return frame;
    }

    public GduFrame3 createFrame3(short cmdID, byte desSysID, byte desComID, byte type, byte flag, byte... content) {
        GduFrame3 frame = new GduFrame3();
        frame.frameContent = content;
        frame.frameDesSysID = desSysID;
        frame.frameDesComID = desComID;
        frame.frameMsgID = cmdID;
        frame.frameType = type;
        frame.frameFlag = flag;
        // This builder accepts null content and then records length 0.
        if (content == null) {
            frame.frameLength = 0;
        } else {
            frame.frameLength = (short) content.length;
        }
        frame.frameCMD = FrameParser.buildCmd(desSysID, desComID, cmdID);
        if (++this.serialCounter < -5) {
            this.serialCounter = 0;
        }

        frame.frameSerial = this.serialCounter;
        return frame;
    }

    /**
     * Builds a GduFrame whose primary command is fixed at -2 and whose second command field
     * carries battery_cmd.
     */
    public GduFrame createFrame2(short battery_cmd, byte to, byte... content) {
        GduFrame frame = new GduFrame();
        frame.frame_CMD = -2;
        frame.frame_CMD_2 = battery_cmd;
        frame.frame_content = content;
        if (++this.serialCounter < -5) {
            this.serialCounter = 0;
        }

        // to is added to 112 and narrowed to a byte: to 3 gives 115, to 20 gives 132, which wraps
        // to -124.
        frame.frame_To = (byte) (112 + to);
        frame.frame_Serial = this.serialCounter;
        frame.getFrameLenght();
        // The check code is computed last, from the encoded frame, so the fields set above, the
        // length step included, are final when it is derived.
        frame.frame_CheckCode = XOR.xorCmd(FrameEncoder.encode(frame));
        return frame;
    }

    /**
     * Same steps as createFrame2, but the command goes into frame_CMD and frame_CMD_2 is 0.
     */
    public GduFrame createFrame(byte cmd, byte to, byte... content) {
        GduFrame frame = new GduFrame();
        frame.frame_CMD = cmd;
        frame.frame_CMD_2 = 0;
        frame.frame_content = content;
        if (++this.serialCounter < -5) {
            this.serialCounter = 0;
        }

        frame.frame_To = (byte) (112 + to);
        frame.frame_Serial = this.serialCounter;
        frame.getFrameLenght();
        frame.frame_CheckCode = XOR.xorCmd(FrameEncoder.encode(frame));
        return frame;
    }

    @Override
    public void addRetryMsg(GduFrame3 frame) {

    }

    /**
     * The short cast selects removeCycleAck(short), so 51 is removed as a short command rather
     * than through the int overload.
     */
    public void onDestroy() {
        removeCycleAck((short) 51);
    }

}
