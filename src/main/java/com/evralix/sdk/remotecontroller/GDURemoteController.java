/*
 * Exposes the remote controller as a component. Connection and battery updates arrive through a
 * listener on the CE socket, while firmware version, stick mapping and pairing go over the shared
 * communication as request and reply. The constructor wires the listener at creation, and the
 * callbacks it reads are swapped by the setters and cleared by reset2. The mapping style and
 * battery level are served from GlobalVariable rather than read from a reply.
 */
package com.evralix.sdk.remotecontroller;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.remotecontroller.AircraftMappingStyle;
import com.evralix.remotecontroller.BatteryState;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;

public class GDURemoteController extends BaseComponent {

    private BatteryState.Callback chargeRemainingCallback;

    private GduCommunication3 communication;

    public GDURemoteController() {
        this.communication = GduSocketManager.getInstance().getCommunication();

        GduSocketManager.getInstance().getGduCESocket().setOnRemoteControllerListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(Object o) {

                // Only the first data after a disconnected state flips connected and notifies the
                // listener; later data leaves it alone while connected stays true.
                if (!connected) {
                    connected = true;
                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }

                if (chargeRemainingCallback != null) {
                    // The received object is not read; the percentage comes from
                    // GlobalVariable.power_rc at the time of each event.
                    BatteryState batteryState = new BatteryState();
                    batteryState.setRemainingChargeInPercent(GlobalVariable.power_rc);
                    chargeRemainingCallback.onUpdate(batteryState);
                }

            }
        });
    }

    @Override
    protected void reset2() {
        // Clears callbacks only; the socket listener stays registered, so data still arrives but
        // is not reported.
        componentListener = null;
        chargeRemainingCallback = null;
    }

    @Override
    public void setComponentListener(final ComponentListener listener) {
        componentListener = listener;
    }

    private String formatVersion(GduFrame3 frame) {
        if (frame == null || frame.frameContent == null) {
            return null;
        }
        // Joins the first three bytes as signed numbers, so content {1, 2, 3} gives 1.2.3; content
        // must hold at least three bytes.
        return frame.frameContent[0] + "." + frame.frameContent[1] + "." + frame.frameContent[2];
    }

    @Override
    public void getFirmwareVersion(final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // With no communication or a null callback, nothing is sent and no result is delivered; a
        // reply without a frame or content is reported as COMMON_TIMEOUT.
        if (communication != null && callback != null) {
            communication.getRCAVersion((code, frame) -> {
                String version = formatVersion(frame);
                if (version != null) {
                    callback.onSuccess(version);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            });
        }
    }

    public void setChargeRemainingCallback(BatteryState.Callback chargeRemainingCallback) {
        this.chargeRemainingCallback = chargeRemainingCallback;
    }

    public void setAircraftMappingStyle(AircraftMappingStyle style, final CommonCallbacks.CompletionCallback callback) {
        // STYLE_1 sends 1, STYLE_2 sends 0 and STYLE_3 sends 2; any other value, null included,
        // sends the default 0.
        int type = 0;
        if (style == AircraftMappingStyle.STYLE_1) {
            type = 1;
        } else if (style == AircraftMappingStyle.STYLE_2) {
            type = 0;
        } else if (style == AircraftMappingStyle.STYLE_3) {
            type = 2;
        }
        // as in getFirmwareVersion: without a communication nothing is sent
        if (communication == null) {
            return;
        }
        communication.setRCControlHand(new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 frame) {
                // Status 0 means success and any other status is reported as COMMON_TIMEOUT;
                // callback must be non-null by the time the reply arrives.
                if (b == 0) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        }, (byte) type);
    }

    public void getAircraftMappingStyle(CommonCallbacks.CompletionCallbackWith<AircraftMappingStyle> callback) {
        // Answers at once from GlobalVariable.controlHand without asking the device; an unmatched
        // hand falls back to STYLE_2, and onFailure is never called.
        AircraftMappingStyle style = AircraftMappingStyle.STYLE_2;
        switch (GlobalVariable.controlHand) {
            case HAND_AMERICA:
                style = AircraftMappingStyle.STYLE_2;
                break;
            case HAND_JAPAN:
                style = AircraftMappingStyle.STYLE_1;
                break;
            case HAND_CHINA:
                style = AircraftMappingStyle.STYLE_3;
                break;
        }
        callback.onSuccess(style);
    }

    public void startPairing(final CommonCallbacks.CompletionCallback callback) {
        if (communication == null) {
            return;
        }
        communication.setNetworking((byte) 0x08, (byte) 1, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 frame) {
                // Same status handling as setAircraftMappingStyle: 0 succeeds and anything else
                // gives COMMON_TIMEOUT.
                if (b == 0) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }
}
