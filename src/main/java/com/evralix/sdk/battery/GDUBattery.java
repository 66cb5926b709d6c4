/*
 * Battery component that registers a battery receive listener on the shared socket at construction
 * and turns each BatteryInfoZ4C packet into a BatteryState for the state callback. As in the
 * air-link component, the first packet sets connected and notifies the component listener. Serial
 * number and firmware version are requested through the shared communication object and parsed
 * from the reply frame. A missing frame, or one too short for a serial, is reported as
 * COMMON_TIMEOUT. reset2 drops both callbacks while the socket listener stays registered.
 */
package com.evralix.sdk.battery;

import com.evralix.battery.BatteryState;
import com.evralix.battery.ConnectionState;
import com.evralix.common.error.GDUError;
import com.evralix.drone.BatteryInfoZ4C;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;

/**
 * 飞机电池组件，获取电池状态和信息
 *
 */

public class GDUBattery extends BaseComponent {
    /**
     * While null, incoming packets still mark the component connected, but no state is built.
     */
    protected BatteryState.Callback stateCallback;
    private int capacityLeft;
    private int[] cellVoltages;

    private GduCommunication3 communication;

    public GDUBattery() {
        initSocketListeners();
    }

    private void initSocketListeners() {
        communication = GduSocketManager.getInstance().getCommunication();
        GduSocketManager.getInstance().getGduCESocket().setOnBatteryReceivedListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(Object data) {
                // Runs before the data check, so even a null packet marks the component connected.
                if (!connected) {
                    connected = true;
                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }

                if (data != null) {
                    // The socket is expected to deliver battery packets as BatteryInfoZ4C; any
                    // other type throws a ClassCastException here.
                    BatteryInfoZ4C battery = (BatteryInfoZ4C) data;
                    updateBatteryState(battery);
                }
            }
        });
    }

    private void updateBatteryState(BatteryInfoZ4C battery) {
        if (battery == null || stateCallback == null) {
            return;
        }
        BatteryState state = new BatteryState();
        // Status 1 maps to EXCEPTION, and every other status value maps to NORMAL.
        if (battery.getStatus() == 1) {
            state.setConnectionState(ConnectionState.EXCEPTION);
        } else {
            state.setConnectionState(ConnectionState.NORMAL);//normal
        }
        state.setNumberOfDischarges(battery.getInflationNumber());//充放电的次数
        // Integer division truncates toward zero: 2981 gives (2981 - 2731) / 10 = 25, 2725 gives
        // -6 / 10 = 0, and 2721 gives -1.
        state.setTemperature((battery.getTemp() - 2731) / 10);// 0.1K 转为摄氏度
        state.setChargeRemainingInPercent(battery.getPower());
        // 电流取绝对值后乘2
        state.setCurrent(Math.abs(battery.getCurrentElectricity()) * 2);
        state.setVoltage(battery.getTotalVoltage());
        state.setCellVoltages(battery.getBatteryCellList());
        // Remaining and full-charge capacity are passed through unchanged.
        state.setChargeRemaining(battery.getBattery_capacity_left());
        state.setFullChargeCapacity(battery.getBattery_capacity_set());

        // A fresh state object is built for each packet, so earlier states the callback holds are
        // not changed.
        stateCallback.onUpdate(state);
    }

    /**
     * 电池状态
     */
    public void setStateCallback(BatteryState.Callback callback) {
        this.stateCallback = callback;
    }

    /**
     * 从帧内容解析电池序列号
     */
    private String parseSerialNumber(byte etype, GduFrame3 content) {
        // The frame needs at least 20 bytes: a 4-byte prefix, which is skipped, followed by the
        // 16-byte serial. Decoding uses the platform default charset and keeps any
        // trailing zero bytes as characters.
        if (content == null || content.frameContent == null || content.frameContent.length < 20) {
            return null;
        }
        byte[] serial = new byte[16];
        System.arraycopy(content.frameContent, 4, serial, 0, 16);
        return new String(serial);
    }

    private String formatVersion(GduFrame3 content) {
        if (content == null || content.frameContent == null) {
            return null;
        }
        // Same three-byte dotted format as the air-link version; bytes {2, 0, 5} give "2.0.5".
        return content.frameContent[0] + "." + content.frameContent[1] + "." + content.frameContent[2];
    }


    public void getSerialNumber(CommonCallbacks.CompletionCallbackWith<String> callback) {
        // Returns without calling back when either the callback or the communication object is
        // missing.
        if (callback == null || this.communication == null) {
            return;
        }

        this.communication.getBatterFactoryInfo(new SocketCallBack3() {
            @Override
            public void callBack(byte etype, GduFrame3 content) {
                String serialNumber = parseSerialNumber(etype, content);
                if (serialNumber != null) {
                    callback.onSuccess(serialNumber);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * 获取固件版本
     */
    @Override
    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {
        if (callback == null) {
            return;
        }

        // The version is taken from the first three bytes of the battery info reply.
        this.communication.getBatterInfo((reply, content) -> {
            String version = formatVersion(content);
            if (version != null) {
                callback.onSuccess(version);
            } else {
                callback.onFailure(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    @Override
    protected void reset2() {
        // The connected flag is kept, so after new listeners are set they get no connectivity
        // change until the flag is false again.
        this.stateCallback = null;
        this.componentListener = null;
    }

    @Override
    public void setComponentListener(ComponentListener listener) {
        this.componentListener = listener;
    }
}
