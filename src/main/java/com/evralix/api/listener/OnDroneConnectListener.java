package com.evralix.api.listener;

public interface OnDroneConnectListener {
    void onConnectSucc();

    void onDisConnect();

    void onConnectMore();
}
