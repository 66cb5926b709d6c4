/*
 * Represents the gimbal. It marks itself connected when the CE socket delivers gimbal data, and on
 * each such packet it pushes a GimbalState snapshot built from the global holder attitude and the
 * calibration flags kept here. startCalibration registers a cyclic ACK listener that updates those
 * flags, so snapshots show calibration progress only after calibration has been started. Commands
 * and queries go through GduCommunication3 and map a failed reply to COMMON_TIMEOUT. The
 * serial-number path also stores its result in GlobalVariable.sGimbalSN.
 */
package com.evralix.sdk.gimbal;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.drone.GimbalType;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.ce.GduCESocket3;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gimbal.Attitude;
import com.evralix.gimbal.GimbalState;
import com.evralix.gimbal.Rotation;
import com.evralix.gimbal.RotationMode;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.GimbalUtil;

public class GDUGimbal extends BaseComponent{

    private GduCESocket3 ceSocket;
    private GduCommunication3 communication = GduSocketManager.getInstance().getCommunication();
    private GimbalState.Callback stateCallback;
    /**
     * Written only by the calibration ACK listener and read when each state snapshot is built;
     * both flags start false.
     */
    private boolean calibrating;
    private boolean calibrationSuccessful;

    public GDUGimbal() {
        ceSocket = GduSocketManager.getInstance().getGduCESocket();

        ceSocket.setGimbalReceivedListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(Object data) {
                // Only the first packet that arrives while connected is false fires
                // onConnectivityChange, and this listener never sets connected back to false.
                if (!connected) {
                    connected = true;
                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }
                if (stateCallback != null) {
                    notifyStateUpdate();
                }
            }
        });
    }

    /**
     * Builds a new snapshot for each packet from the global pitch, roll and yaw values at that
     * moment. The caller must already have checked that stateCallback is non-null.
     */
    private void notifyStateUpdate() {

        GimbalState currentState = new GimbalState();
        currentState.setAttitudeInDegrees(new Attitude(GlobalVariable.HolderPitch, GlobalVariable.HolderRoll, GlobalVariable.HolderYAW));
        currentState.setCalibrating(calibrating);
        currentState.setCalibrationSuccessful(calibrationSuccessful);

        stateCallback.onUpdate(currentState);
    }

    private void listenCalibrationAck() {
        // cycle ACK command carrying the gimbal calibration status
        communication.addCycleACKCB(33554451, new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                // Missing or empty content is ignored and the flags keep their previous values.
                if (gduFrame3 == null || gduFrame3.frameContent == null || gduFrame3.frameContent.length <= 0) {
                    return;
                }
                byte status = gduFrame3.frameContent[0];
                // Statuses 3 and 4 both end calibration without success, and any status other than
                // 1 to 4 leaves the flags unchanged.
                if (status == (byte) 0x01) {
                    // calibrating
                    calibrating = true;
                    calibrationSuccessful = false;
                } else if (status == (byte) 0x02) {
                    // successful
                    calibrating = false;
                    calibrationSuccessful = true;
                } else if (status == (byte) 0x03) {
                    calibrating = false;
                    calibrationSuccessful = false;
                } else if (status == (byte) 0x04) {
                    calibrating = false;
                    calibrationSuccessful = false;
                }
            }
        });
    }

    private String parseFirmwareVersion(byte isSuccess, GduFrame3 gduFrame3) {
        if (isSuccess == (byte) 0x00 && gduFrame3 != null && gduFrame3.frameContent != null && gduFrame3.frameContent.length >= 5) {
            // Joins content bytes 2, 3 and 4 with dots, so bytes 1, 4 and 12 give 1.4.12. Each
            // byte is signed, so a value above 127 prints as a negative number.
            return gduFrame3.frameContent[2] + "." + gduFrame3.frameContent[3] + "." + gduFrame3.frameContent[4];
        } else {
            return null;
        }
    }
    private String parseGimbalSN(byte isSuccess, GduFrame3 gduFrame3) {
        // Takes the year byte from index 4 and the serial number as a short starting at index 5.
        if (isSuccess == (byte) 0x00 && gduFrame3 != null && gduFrame3.frameContent != null) {
            return buildGimbalSN(gduFrame3.frameContent[4], ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 5));
        } else {
            return null;
        }
    }

    private String buildGimbalSN(byte sumYear, short sumSN) {

        String snString = "";
        // Left-pads the number with zeros to four digits, so 7 becomes 0007 and 42 becomes 0042.
        // Values of 1000 or more are used unchanged.
        if (sumSN < 10) {
            snString = "000" + sumSN;
        } else if (sumSN < 100) {
            snString = "00" + sumSN;
        } else if (sumSN < 1000) {
            snString = "0" + sumSN;
        } else {
            snString = sumSN + "";
        }

        // For the ByrdT_None_Zoom gimbal type no serial number is built: null is stored and
        // returned, and getGimbalSN then reports a failure.
        if (GlobalVariable.gimbalType.getKey() == GimbalType.ByrdT_None_Zoom.getKey()) {
            GlobalVariable.sGimbalSN = null;
        }else{
            String uavType = GimbalUtil.getGimbalTypeNameNew(GlobalVariable.gimbalType);
            GlobalVariable.sGimbalSN =  "EGD4N1SG" + uavType + sumYear + snString;
        }

        return GlobalVariable.sGimbalSN;
    }

    @Override
    public void setComponentListener(ComponentListener listener) {
        this.componentListener = listener;
    }

    public void setStateCallback(GimbalState.Callback callback) {
        this.stateCallback = callback;
    }

    public void startCalibration(CommonCallbacks.CompletionCallback callback) {

        // The ACK listener is registered before the calibration command is sent, so status updates
        // that follow the command are captured.
        listenCalibrationAck();

        communication.setCloundCheck((byte) 0x01, new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {

                if (isSuccess == (byte) 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    @Override
    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {
        // Returns without calling back when there is no channel or no callback.
        if (communication == null) {
            return;
        }
        if (callback != null) {
            communication.getGimbalVersion((isSuccess, gduFrame3) -> {

                String version = parseFirmwareVersion(isSuccess, gduFrame3);

                if (version != null) {
                    callback.onSuccess(version);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            });
        }
    }

    public void getGimbalSN(CommonCallbacks.CompletionCallbackWith<String> callback){
        communication.getGimbalSNAndVersion(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {

                String sn = parseGimbalSN(isSuccess, gduFrame3);
                // The query is sent even without a callback, so it still refreshes
                // GlobalVariable.sGimbalSN.
                if (callback != null && sn != null) {
                    callback.onSuccess(sn);
                } else if (callback != null) {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void reset(CommonCallbacks.CompletionCallback callback) {

        if (callback == null || communication == null) {
            return;
        }

        communication.holderBack2Center(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {

                // Success here also requires a non-null reply frame.
                if (isSuccess == (byte) 0x00 && gduFrame3 != null) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }

            }
        });
    }

    public void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {

        if (rotation == null || callback == null || communication == null) {
            return;
        }

        // Only ABSOLUTE_ANGLE rotations are sent; for any other mode the method returns without
        // sending or calling back. Pitch and yaw are narrowed to a byte, and roll is not sent.
        if (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE) {
            communication.setHolderAngle((byte) rotation.getPitch(), (byte) rotation.getYaw(), new SocketCallBack3() {
                @Override
                public void callBack(byte isSuccess, GduFrame3 gduFrame3) {

                    if (isSuccess == (byte) 0x00) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(GDUError.COMMON_TIMEOUT);
                    }
                }
            });
        }
    }

    @Override
    protected void reset2() {
        // Detaches both listeners so later gimbal packets notify no one. The connected flag and
        // the calibration flags keep their values.
        componentListener = null;
        stateCallback = null;
    }
}
