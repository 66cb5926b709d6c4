/*
 * Callbacks an accessory engine invokes on a connection error with its kind, on each created
 * link's id and type, and on disconnection.
 */
package com.evralix.remotecontrol.usb;

/**
 * Reports of the o2_plus AccessoryEngine.
 */
public interface IAccessoryEngineCallBack {

    enum AccessoryConnType {
        OpenAccessoryErr,
        ConnAccessorySuccess,
        PutStreamIsNull
    }

    void onConnDeviceErr(AccessoryConnType accessoryConnType);

    void onCreateLinkResult(int linkId, byte linkType);

    void onDeviceDisconnected();
}
