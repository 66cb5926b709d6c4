/*
 * Defines the two listener types GduCESocket reports to: link changes from its threads, and a
 * DroneInfo after each telemetry frame.
 */
package com.evralix.gdusocket.ce;

import com.evralix.drone.DroneInfo;

/**
 * The listeners of the drone socket.
 */
public interface IGduSocket {

    interface OnConnectListener {
        void onConnect();

        void onConnectDelay(boolean ret);

        void onDisConnect();

        void onConnectMore();
    }

    interface OnDataReceivedListener {
        void onDataReceived(DroneInfo droneInfo);
    }
}
