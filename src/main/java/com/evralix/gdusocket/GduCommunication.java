package com.evralix.gdusocket;

import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.util.logs.RonLog2File;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds the command frames of the v1 protocol and sends them through the drone socket. Each
 * command goes to one module of the aircraft (the address byte) and is answered with a frame of
 * the same command and serial.
 */
public class GduCommunication {

    public static final byte ADDRESS_FLY = 1, ADDRESS_HOLDER = 2, ADDRESS_CAMERA = 3, ADDRESS_RC = 4;

    public static final byte CMD_SYN_TIME = 0x02, CMD_GET_UNIQUE = 0x03;
    public static final byte CMD_ONE_KEY_FLY = 0x30, CMD_LANDING = 0x31, CMD_ONE_KEY_BACK = 0x32,
            CMD_BREAK_BACK = 0x33, CMD_LOCK = 0x34;
    public static final byte CMD_CHANGE_HOLDER = 0x40, CMD_HOLDER_ANGLE = 0x41, CMD_HOLDER_CENTER = 0x42,
            CMD_HOLDER_CALIBRATION = 0x43, CMD_GIMBAL_POWER = 0x44, CMD_GIMBAL_FPV = 0x45;
    public static final byte CMD_ROUTE_OPERATE = 0x48;
    public static final byte CMD_PRE_CAMERA = 0x50, CMD_CAMERA_MODEL = 0x51, CMD_TAKE_PHOTO = 0x52,
            CMD_RECORD_VIDEO = 0x53, CMD_OBSTACLE_ALG = 0x54;
    public static final byte CMD_IMG_VERSION_Z4B = 0x60, CMD_RC_POWER_Z4B = 0x61;

    private final GduCESocket mGduCESocket;

    public GduCommunication(GduCESocket gduCESocket) {
        mGduCESocket = gduCESocket;
    }

    /** Switches the SDK's local log file on or off. */
    public void setSaveLog(boolean isSave) {
        RonLog2File.saveLog = isSave;
    }

    public void addCycleACKCB(byte cmd, SocketCallBack socketCallBack) {
        mGduCESocket.addCycleAck(cmd, socketCallBack);
    }

    public void removeCycleACKCB(byte cmd) {
        mGduCESocket.removeCycleAck(cmd);
    }

    /** Points the link at another address (the RC's local proxy). */
    public void reSetInetAdd(String ip, int port) {
        GduSocketManager.getInstance().reInitIp(ip);
        GduSocketManager.getInstance().reInitPort(port);
    }

    public void getUnique(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_GET_UNIQUE, ADDRESS_FLY);
    }

    /** Sends the phone's time: year - 2000, month, day, hour, minute, second. */
    public void synTime(SocketCallBack socketCallBack) {
        Calendar c = Calendar.getInstance();
        mGduCESocket.sendMsg(socketCallBack, CMD_SYN_TIME, ADDRESS_FLY, (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
    }

    public void onDestory() {
        mGduCESocket.closeConnSocket();
    }

    /** pause false starts the video stream, true stops it. */
    public void beginOrPausePreCamera(boolean pause, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_PRE_CAMERA, ADDRESS_CAMERA, (byte) (pause ? 1 : 0));
    }

    public void switchCameraRecordModel(boolean isPhoto, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_CAMERA_MODEL, ADDRESS_CAMERA, (byte) (isPhoto ? 0 : 1));
    }

    /** type 0 one photo, 1 continuous, -1 stops continuous shooting. */
    public void takePhoto(byte type, byte num, SocketCallBack socketCallBack) {
        takePhoto(type, num, (byte) 0, socketCallBack);
    }

    public void takePhoto(byte type, byte num, byte period, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_TAKE_PHOTO, ADDRESS_CAMERA, type, num, period);
    }

    /** action 0 starts recording, 1 stops it. */
    public void recordVideo(byte action, byte b2, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_RECORD_VIDEO, ADDRESS_CAMERA, action, b2);
    }

    public void oneKeyFly(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_ONE_KEY_FLY, ADDRESS_FLY);
    }

    public void verticalLanding(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_LANDING, ADDRESS_FLY);
    }

    public void oneKeyBack(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_ONE_KEY_BACK, ADDRESS_FLY);
    }

    public void breakBackModel(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_BREAK_BACK, ADDRESS_FLY);
    }

    public void oneKeyLockDrone(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_LOCK, ADDRESS_FLY);
    }

    /** Pitch and yaw speeds; 0x80 is still. */
    public void changeHolder(byte pitchSpeed, byte yawSpeed) {
        mGduCESocket.sendMsg(null, CMD_CHANGE_HOLDER, ADDRESS_HOLDER, pitchSpeed, yawSpeed);
    }

    public void setHolderAngle(byte pitch, short speed, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_HOLDER_ANGLE, ADDRESS_HOLDER, pitch, (byte) speed, (byte) (speed >> 8));
    }

    public void holderBack2Center(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_HOLDER_CENTER, ADDRESS_HOLDER);
    }

    public void calibrationRcHolderControler(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_HOLDER_CALIBRATION, ADDRESS_RC);
    }

    public void obstacleALG(boolean isOpen, SwitchType switchType, SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_OBSTACLE_ALG, ADDRESS_FLY, (byte) (isOpen ? 1 : 0), (byte) switchType.ordinal());
    }

    public void getIMGVersion_Z4B(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_IMG_VERSION_Z4B, ADDRESS_RC);
    }

    public void getRCPower_Z4b(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_RC_POWER_Z4B, ADDRESS_RC);
    }

    public void openGimbal(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_GIMBAL_POWER, ADDRESS_HOLDER, (byte) 1);
    }

    public void closeGimbal(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_GIMBAL_POWER, ADDRESS_HOLDER, (byte) 0);
    }

    public void openGimbalFPV(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_GIMBAL_FPV, ADDRESS_HOLDER, (byte) 1);
    }

    public void closeGimbalFPV(SocketCallBack socketCallBack) {
        mGduCESocket.sendMsg(socketCallBack, CMD_GIMBAL_FPV, ADDRESS_HOLDER, (byte) 0);
    }

    /** The order, then the task number's characters. */
    public void routePlanOperate(String taskNum, byte order, SocketCallBack socketCallBack) {
        byte[] num = taskNum == null ? new byte[0] : taskNum.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[1 + num.length];
        data[0] = order;
        System.arraycopy(num, 0, data, 1, num.length);
        mGduCESocket.sendMsg(socketCallBack, CMD_ROUTE_OPERATE, ADDRESS_FLY, data);
    }
}
