/*
 * Exposes the aircraft's flight controller as an SDK component. It listens for flight-controller
 * packets on the shared CE socket. On every ninth packet it builds a FlightControllerState
 * snapshot from global telemetry fields and hands it to the registered callback. Commands for
 * takeoff, landing, go-home, flight limits and smart return go through the shared
 * GduCommunication3; a status byte of zero is reported as success and any other byte as a timeout
 * error. RTK, Compass and FlightAssistant are created lazily on first request and share this
 * component's socket or communication object.
 */
package com.evralix.sdk.flightcontroller;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.drone.LocationCoordinate2D;
import com.evralix.drone.LocationCoordinate3D;
import com.evralix.flightcontroller.GoHomeAssessment;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.ce.GduCESocket3;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.flightcontroller.flightassistant.FlightAssistant;
import com.evralix.sdk.flightcontroller.rtk.RTK;
import com.evralix.sdk.simulator.Simulator;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.util.ByteUtilsLowBefore;

import org.jetbrains.annotations.Nullable;

public class GDUFlightController extends BaseComponent {

    private Simulator simulator;

    /**
     * Together these throttle state pushes: the counter starts at 1 and advances once per packet,
     * and a snapshot is built only when it reaches a multiple of the interval. With 9, packets 1
     * to 8 are skipped, the 9th dispatches, and the counter resets to 1.
     */
    private int updateInterval = 9;
    private int updateCounter = 1;
    /**
     * Receives the throttled snapshots; while it is null, dispatchStateUpdate neither counts
     * packets nor builds state.
     */
    private FlightControllerState.Callback stateCallback;

    private GduCESocket3 ceSocket;
    private GduCommunication3 communication;
    private RTK rtk;
    private Compass compass;
    private FlightAssistant flightAssistant;

    /**
     * Both collaborators come from the GduSocketManager singleton, so every sub-component created
     * later talks over the same connection.
     */
    public GDUFlightController() {
        ceSocket = GduSocketManager.getInstance().getGduCESocket();
        ceSocket.setFCDataReceivedListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(Object o) {
                // Only the first packet flips connected and notifies the listener; nothing in this
                // class sets it back to false, so later packets go straight to the state dispatch.
                if (!connected) {
                    connected = true;
                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }
                dispatchStateUpdate();
            }
        });
        communication = GduSocketManager.getInstance().getCommunication();
    }

    /**
     * Runs on each received packet. The counter check happens before the snapshot is built, so
     * skipped packets cost only an increment. Example: counter 9 gives 9 % 9 == 0, so the counter
     * resets to 1 and a snapshot is built; counter 4 becomes 5 and the method returns.
     */
    private void dispatchStateUpdate() {
        if (stateCallback != null) {
            if (updateCounter % updateInterval == 0) {
                updateCounter = 1;
            } else {
                updateCounter++;
                return;
            }
            FlightControllerState flightControllerState = buildFlightState();
            stateCallback.onUpdate(flightControllerState);
        }
    }

    /**
     * Reads the global telemetry fields at the moment of the call, so each snapshot reflects the
     * latest packet seen by the socket layer rather than the packet that triggered it. Distance is
     * scaled by 100 and go-home height by 10. Motors are reported on whenever the lock flag is
     * false.
     */
    private FlightControllerState buildFlightState() {
        FlightControllerState flightControllerState = new FlightControllerState();

        flightControllerState.setAircraftLocation(new LocationCoordinate3D(GlobalVariable.GPS_Lat, GlobalVariable.GPS_Lon, GlobalVariable.height_drone));
        flightControllerState.setDistance(GlobalVariable.flyDistance * 100);
        flightControllerState.setAttitude(new Attitude(GlobalVariable.pitchAngle, GlobalVariable.rollAngle, GlobalVariable.planeAngle));
        flightControllerState.setFlightMode(getFlightMode());
        flightControllerState.setFlightState(getFlightState());
        flightControllerState.setTakeoffLocationAltitude(GlobalVariable.altitude_drone_land);
        flightControllerState.setFlying(isFlying());
        GoHomeAssessment goHomeAssessment = new GoHomeAssessment();
        goHomeAssessment.setSmartRTHCountdown(GlobalVariable.sSmartBackCountdown);
        goHomeAssessment.setBatteryPercentageNeededToGoHome(GlobalVariable.goHomePower);
        goHomeAssessment.setBatteryPercentageNeededToLandFromCurrentHeight(GlobalVariable.landPower);
        flightControllerState.setGoHomeAssessment(goHomeAssessment);
        flightControllerState.setFlightTimeInSeconds(GlobalVariableTest.FlyTimeOnSky);
        flightControllerState.setGoHomeExecutionState(getGoHomeExecutionState());
        flightControllerState.setGoHomeHeight(GlobalVariable.backHeight * 10);
        flightControllerState.setGoingHome(isGoingHome());
        flightControllerState.setHomeLocation(new LocationCoordinate2D(GlobalVariableTest.backHomeLan, GlobalVariableTest.backHomeLon));
        flightControllerState.setHasReachedMaxFlightHeight(hasReachedMaxFlightHeight());
        flightControllerState.setHasReachedMaxFlightRadius(hasReachedMaxFlightRadius());
        flightControllerState.setMotorsOn(!GlobalVariable.planeHadLock);
        flightControllerState.setHomeLocationSet(isHomeLocationSet());
        flightControllerState.setSatelliteCount(GlobalVariable.satellite_drone);
        flightControllerState.setVelocityX(GlobalVariable.xekf_VelX);
        flightControllerState.setVelocityY(GlobalVariable.xekf_VelY);
        flightControllerState.setVelocityZ(GlobalVariable.xekf_VelD);
        flightControllerState.setSimulatorActive(GlobalVariable.flyControlSimulation);

        return flightControllerState;
    }

    /**
     * Defaults to GPS_NORMAL for any mode value not matched below. Mode 0x01 maps to GPS_SPORT
     * only when DroneFlyMode is 0x00; with any other DroneFlyMode it stays GPS_NORMAL.
     */
    private FlightMode getFlightMode() {
        FlightMode flightMode = FlightMode.GPS_NORMAL;
        byte mode = GlobalVariable.flyMode;
        if (mode == 0x00) {
            flightMode = FlightMode.ATTI;
        } else if (mode == 0x04) {
            flightMode = FlightMode.VISUAL;
        } else if (mode == 0x05) {
            flightMode = FlightMode.TRIPOD;
        } else if (mode == 0x01 && GlobalVariable.DroneFlyMode == 0x00) {
            flightMode = FlightMode.GPS_SPORT;
        }
        return flightMode;
    }

    private FlightState getFlightState() {
        // A backState of 0x02 overrides the reported fly state, so BACKING wins over whatever
        // droneFlyState says.
        if (GlobalVariable.backState == 0x02) {
            return FlightState.BACKING;
        }
        return FlightState.fromKey(GlobalVariable.droneFlyState);
    }

    private GoHomeExecutionState getGoHomeExecutionState() {
        return GoHomeExecutionState.fromKey(GlobalVariable.backDetailState);
    }

    /**
     * A limit of -1 means no height limit. Otherwise the limit is scaled by 100 and a margin of 5
     * is subtracted. Example: limitHeight 120 gives a threshold of 11995, so height_drone 11996
     * reports true and 11995 reports false.
     */
    private boolean hasReachedMaxFlightHeight() {
        if (GlobalVariable.limitHeight == -1) {
            return false;
        }
        if (GlobalVariable.height_drone > GlobalVariable.limitHeight * 100 - 5) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as the height check, but the limit is compared unscaled. Example: limitDiatsnce
     * 500 gives a threshold of 495, so flyDistance 496 reports true; -1 always reports false.
     */
    private boolean hasReachedMaxFlightRadius() {
        if (GlobalVariable.limitDiatsnce == -1) {
            return false;
        }
        if (GlobalVariable.flyDistance > GlobalVariable.limitDiatsnce - 5) {
            return true;
        }
        return false;
    }

    /**
     * Only droneFlyState 0x01 counts as not flying; every other value, including unknown ones,
     * reports flying.
     */
    private boolean isFlying() {
        if (GlobalVariable.droneFlyState == 0x01) {
            return false;
        }
        return true;
    }

    /**
     * Any nonzero backState counts as going home, not just the 0x02 that getFlightState maps to
     * BACKING.
     */
    private boolean isGoingHome() {
        if (GlobalVariable.backState == 0x00) {
            return false;
        }
        return true;
    }

    private boolean isHomeLocationSet() {
        // Only home_status 0x02 counts as set; every other value reports no home location.
        if (GlobalVariableTest.home_status != 0x02) {
            return false;
        }
        return true;
    }

    /**
     * Start takeoff.
     */
    public void startTakeoff(final CommonCallbacks.CompletionCallback callback) {
        // The reply byte is the only thing checked. Zero yields a null result, and any other value
        // yields COMMON_TIMEOUT, whatever the actual cause.
        communication.oneKeyFly((byte b, GduFrame3 gduFrame) -> {
            if (b == 0x00) {
                callback.onResult(null);
            } else {
                callback.onResult(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    /**
     * Cancel takeoff.
     */
    public void cancelTakeoff(final CommonCallbacks.CompletionCallback callback) {
        // Takeoff, landing and go-home are all cancelled through breakBackModel; the byte argument
        // selects the target: 0x01 here, 0x02 in cancelLanding and 0x03 in cancelGoHome.
        communication.breakBackModel((byte) 0x01, new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                if (b == 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Start landing.
     */
    public void startLanding(final CommonCallbacks.CompletionCallback callback) {
        communication.verticalLanding((byte b, GduFrame3 gduFrame) -> {
            if (b == 0x00) {
                callback.onResult(null);
            } else {
                callback.onResult(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    /**
     * Cancel landing.
     */
    public void cancelLanding(final CommonCallbacks.CompletionCallback callback) {
        // Selector 0x02 of the shared break command; the reply is handled the same way as in
        // cancelTakeoff.
        communication.breakBackModel((byte) 0x02, new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                if (b == 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Start GoHome.
     */
    public void startGoHome(final CommonCallbacks.CompletionCallback callback) {
        // A zero reply only means the command was acknowledged. Progress shows up later in the
        // snapshot through isGoingHome and the go-home execution state.
        communication.oneKeyBack(new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                if (b == 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Cancel GoHome.
     */
    public void cancelGoHome(final CommonCallbacks.CompletionCallback callback) {
        // Selector 0x03 of the shared break command.
        communication.breakBackModel((byte) 0x03, new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                if (b == 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Start precision GoHome.
     */
    public void startPrecisionGoHome(CommonCallbacks.CompletionCallback callback) {

    }

    /**
     * Set the max flight height. Allowed range is [5, 500].
     */
    public void setMaxFlightHeight(@IntRange(from = 5, to = 500)
                                           int value,
                                   @Nullable
                                           CommonCallbacks.CompletionCallback callback) {
        // The command is sent only when a callback is supplied; with a null callback the method
        // does nothing at all.
        if (callback != null) {
            if (communication != null) {
                // The int is cast to short, which holds the whole annotated range of 5 to 500
                // unchanged. The first argument is passed as true, so setting a height also sends
                // the enabled flag.
                communication.setDroneLimitHeight(true, (short) value, (v, f) -> {
                    if (v == 0x00) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(GDUError.COMMON_TIMEOUT);
                    }
                });
            } else {
                // The missing-communication case reports COMMON_DISCONNECTED here, whereas the
                // other limit methods report COMPONENT_NOT_CONNECT.
                callback.onResult(GDUError.COMMON_DISCONNECTED);
            }
        }
    }

    /**
     * Get the max flight height.
     */
    public void getMaxFlightHeight(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        if (callback != null) {
            if (communication != null) {
                communication.getDroneLimitHeight(new SocketCallBack3() {

                    @Override
                    public void callBack(byte b, GduFrame3 gduFrame) {
                        // A zero status with no frame or no content is treated the same as a
                        // failed reply.
                        if (b == 0x00 && gduFrame != null && gduFrame.frameContent != null) {
                            // The limit is read as a short starting at offset 3 of the frame
                            // content and passed on as a signed value.
                            short height = ByteUtilsLowBefore.byte2short(gduFrame.frameContent, 3);
                            callback.onSuccess((int) height);
                        } else {
                            callback.onFailure(GDUError.COMMON_TIMEOUT);
                        }
                    }
                });
            } else {
                callback.onFailure(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * Set the max flight radius. Allowed range is [15, 8000].
     */
    public void setMaxFlightRadius(@IntRange(from = 15, to = 8000)
                                           int value,
                                   @Nullable
                                           CommonCallbacks.CompletionCallback callback) {
        if (callback != null) {
            if (communication != null) {
                // Unlike setMaxFlightHeight, the radius call supplies an anonymous SocketCallBack3
                // but follows the same rule: zero is success, and anything else is reported as
                // COMMON_TIMEOUT.
                communication.setDroneLimitDistance(true, (short) value, new SocketCallBack3() {

                    @Override
                    public void callBack(byte b, GduFrame3 gduFrame) {
                        if (b == 0x00) {
                            callback.onResult(null);
                        } else {
                            callback.onResult(GDUError.COMMON_TIMEOUT);
                        }
                    }
                });
            } else {
                callback.onResult(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * Get the max flight radius.
     */
    public void getMaxFlightRadius(@NonNull CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        if (callback != null) {
            if (communication != null) {
                communication.getDroneLimitDistance(new SocketCallBack3() {

                    @Override
                    public void callBack(byte b, GduFrame3 gduFrame) {
                        if (b == 0x00 && gduFrame != null && gduFrame.frameContent != null) {
                            // Masking with 0xFFFF treats the short as unsigned. Example: a raw
                            // short of -1 becomes 65535 rather than -1, so radii above 32767
                            // survive the conversion.
                            int distance = ByteUtilsLowBefore.byte2short(gduFrame.frameContent, 3) & 0xFFFF;
                            callback.onSuccess(distance);
                        } else {
                            callback.onFailure(GDUError.COMMON_TIMEOUT);
                        }
                    }
                });
            } else {
                callback.onFailure(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * Enables or disables the flight radius limitation. When enabled, the radius is sent as 1000.
     *
     * @param value    Enable or disable the flight radius limitation.
     * @param callback The result callback which returns <i><b>null</b></i> if the operation is successful,
     *                 otherwise it will return an error.
     */
    public void setMaxFlightRadiusLimitationEnabled(final boolean value, @androidx.annotation.Nullable CommonCallbacks.CompletionCallback callback) {
        if (callback != null) {
            if (communication != null) {
                // Enabling sends a fixed radius of 1000 along with the true flag; disabling sends
                // 0 with the false flag. Any previously set radius is replaced either way.
                int distance = 0;
                if (value) {
                    distance = 1000;
                }
                communication.setDroneLimitDistance(value, (short) distance, new SocketCallBack3() {

                    @Override
                    public void callBack(byte b, GduFrame3 gduFrame) {
                        if (b == 0x00) {
                            callback.onResult(null);
                        } else {
                            callback.onResult(GDUError.COMMON_TIMEOUT);
                        }
                    }
                });
            } else {
                callback.onResult(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * This getter is to get the state of flight radius limitation is enabled or not.
     */
    public void getMaxFlightRadiusLimitationEnabled(@NonNull final CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        if (callback != null) {
            if (communication != null) {

                // Reuses the same limit-distance reply as getMaxFlightRadius: offset 2 holds the
                // enable flag and offset 3 holds the radius.
                communication.getDroneLimitDistance(new SocketCallBack3() {

                    @Override
                    public void callBack(byte b, GduFrame3 gduFrame) {
                        if (b == 0x00 && gduFrame != null && gduFrame.frameContent != null) {
                            // Only 0x01 means enabled; any other byte, including unexpected
                            // values, reports false rather than an error.
                            if (gduFrame.frameContent[2] == 0x01) {
                                callback.onSuccess(true);
                            } else {
                                callback.onSuccess(false);
                            }
                        } else {
                            callback.onFailure(GDUError.COMMON_TIMEOUT);
                        }
                    }
                });
            } else {
                callback.onFailure(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * Answers the aircraft's smart return to home request.
     *
     * @param value    Whether the smart return to home is confirmed.
     * @param callback The result callback which returns <i><b>null</b></i> if the operation is successful,
     *                 otherwise it will return an error.
     */
    public void confirmSmartReturnToHomeRequest(boolean value, @androidx.annotation.Nullable CommonCallbacks.CompletionCallback callback) {
        if (callback != null) {
            if (communication != null){
                // The boolean is forwarded as-is, so the aircraft receives the accept or decline
                // decision directly.
                communication.smartBack(value, (b, gduFrame) -> {
                    if (b == 0x00) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(GDUError.COMMON_TIMEOUT);
                    }
                });
            } else {
                callback.onResult(GDUError.COMPONENT_NOT_CONNECT);
            }
        }
    }

    /**
     * Get the RTK instance.
     */
    public RTK getRTK() {
        // Created on first call and then reused, so every caller gets the same RTK bound to the CE
        // socket.
        if (rtk == null) {
            rtk = new RTK(ceSocket);
        }
        return rtk;
    }

    /**
     * Get the Compass instance.
     */
    public Compass getCompass() {
        // Lazily created once, like RTK, but built on the command channel rather than the socket.
        if (compass == null) {
            compass = new Compass(communication);
        }
        return compass;
    }

    public FlightAssistant getFlightAssistant() {
        if (flightAssistant == null) {
            flightAssistant = new FlightAssistant(communication);
        }
        return flightAssistant;
    }

    /**
     * Set the go home height in meters.
     */
    public void setGoHomeHeightInMeters(short value, final CommonCallbacks.CompletionCallback callback) {
        // Meters are scaled by 100 before the short cast. Example: 120 becomes 12000. Values above
        // 327 exceed the short range and wrap; for example, 328 gives 32800, which wraps to
        // -32736.
        communication.setDroneBackHeight((short) (value * 100), new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                if (b == 0x00) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Get the go home height in meters.
     */
    public void getGoHomeHeightInMeters(final CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        communication.getDroneBackInfo(new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
                // The length check requires at least 5 content bytes, enough for the short read at
                // offset 2.
                if (b == 0x00 && gduFrame.frameContent.length > 4) {
                    short height = ByteUtilsLowBefore.byte2short(gduFrame.frameContent, 2);
                    ByteUtilsLowBefore.byte2short(gduFrame.frameContent, 4);
                    // Integer division drops the fraction. Example: a raw 12050 comes back as 120
                    // meters, the reverse of the x100 scaling in setGoHomeHeightInMeters.
                    callback.onSuccess(height / 100);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Start IMU calibration.
     */
    public void startIMUCalibration(CommonCallbacks.CompletionCallback callback) {

    }

    /**
     * Switch smart battery mode.
     */
    public void switchSmartBattery() {
        // Always sends false and ignores the reply, so callers get no success or failure signal.
        communication.switchSmartBattery(false, new SocketCallBack3() {

            @Override
            public void callBack(byte b, GduFrame3 gduFrame) {
            }
        });
    }

    public Simulator getSimulator() {
        // Each call re-fetches the Simulator singleton and stores it in the field, so the field
        // always mirrors the shared instance.
        simulator = Simulator.getInstance();
        return simulator;
    }

    /**
     * Set flight controller state callback.
     */
    public void setStateCallback(FlightControllerState.Callback callback) {
        // Replacing the callback does not reset the throttle counter, so the new callback may
        // receive its first snapshot before nine more packets arrive. Passing null stops snapshot
        // building.
        stateCallback = callback;
    }

    /**
     * Get flight controller firmware version.
     */
    @Override
    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {
        if (callback != null) {
            // Answers immediately from the cached global string without sending a request, so the
            // value may be empty until the socket layer has filled it.
            callback.onSuccess(GlobalVariable.flyVersionStr);
        }
    }

    @Override
    protected void reset2() {
        // Clears both listeners, but the connected flag stays true. A listener registered
        // afterwards therefore receives no connectivity event from packets that keep arriving.
        stateCallback = null;
        componentListener = null;
    }

    @Override
    public void setComponentListener(ComponentListener listener) {
        // Takes effect for the next packet; if the component is already connected, the new
        // listener is not told about the current state.
        componentListener = listener;
    }
}
