/*
 * Starts the flight-control simulation through one lazily created instance that holds the shared
 * socket communication. start turns InitializationData into a single setParam request and reports
 * the reply status to the callback. isSimulatorActive reads a global flag.
 */
package com.evralix.sdk.simulator;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.sdk.manager.GDUSDKManager;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;

public class Simulator {

    private static Simulator instance;

    /**
     * The method is synchronized, so concurrent first calls still create one instance; the
     * communication is captured once, when that instance is built.
     */
    public static synchronized Simulator getInstance() {
        if (instance == null) {
            synchronized (GDUSDKManager.class) {
                if (instance == null) {
                    instance = new Simulator();
                }
            }
        }
        return instance;
    }

    private GduCommunication3 communication;

    private Simulator() {
        this.communication = GduSocketManager.getInstance().getCommunication();
    }

    public void destroy() {

    }

    public boolean isSimulatorActive() {
        // Reads the global flag rather than asking the device.
        return GlobalVariable.flyControlSimulation;
    }

    public void start(InitializationData data, final CommonCallbacks.CompletionCallback callback) {
        // Null data fails at once with COMMON_PARAM_ILLEGAL and sends nothing.
        if (data == null) {
            callback.onResult(GDUError.COMMON_PARAM_ILLEGAL);
            return;
        }

        // SINGLE_POINT_POSITIONING sends 3, DIFFERENTIAL_GPS sends 4 and RTK sends 5; any other
        // status keeps the default 3.
        int locationStatus = 3;
        switch (data.getLocationStatus()){
            case SINGLE_POINT_POSITIONING:
                locationStatus = 3;
                break;
            case DIFFERENTIAL_GPS:
                locationStatus = 4;
                break;
            case RTK:
                locationStatus = 5;
                break;
            default:
                break;
        }
        // Altitude is cast to int, dropping the fraction toward zero, so 12.9 is sent as 12.
        communication.setParam(
            true,
            data.getHeadAngle(),
            data.getLocation().getLongitude(),
            data.getLocation().getLatitude(),
            data.getSatelliteCount(),
            (byte) locationStatus,
            (int) data.getLocation().getAltitude(),
            new SocketCallBack3() {
                @Override
                public void callBack(byte b, GduFrame3 frame) {
                    // Status 0 succeeds; any other status is reported as COMMON_PARAM_ILLEGAL.
                    if (b == 0) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(GDUError.COMMON_PARAM_ILLEGAL);
                    }
                }
            });
    }
}
