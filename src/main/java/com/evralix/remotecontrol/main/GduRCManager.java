/*
 * Finds the RC on the USB port and drives the engine for its kind, reporting open, close and model
 * checks to one OnRCManagerListener. Engines are created lazily, then kept and reused across calls
 * until onDestroy. The o2_plus AccessoryEngine reports back through this class's callback methods,
 * which open its command and image links in turn. closeConnect only closes links, while onDestroy
 * releases every engine and the singleton.
 */
package com.evralix.remotecontrol.main;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.usb.ArtosynAccessoryEngine;
import com.evralix.remotecontrol.usb.BaseAccessory;
import com.evralix.remotecontrol.usb.HostEngine;
import com.evralix.remotecontrol.usb.IAccessoryEngineCallBack;
import com.evralix.remotecontrol.usb.o2_plus.AccessoryEngine;
import com.evralix.remotecontrol.usb.saga._SagaAccessory;
import com.evralix.remotecontrol.usb.z4b.Z4bAccessory;

/**
 * Finds the RC on the USB port and runs the engine for its kind. startCheck serves the first
 * generation (an accessory through ArtosynAccessoryEngine, a device in host mode through
 * HostEngine); startCheck2 the later one, chosen by the accessory's model: _SagaAccessory,
 * Z4bAccessory, or the o2_plus AccessoryEngine for any other RC. Only one engine lives at a time,
 * since their local proxies bind the same ports.
 */
public class GduRCManager implements IRCManager, IAccessoryEngineCallBack {

    private static GduRCManager mGduRCManager;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private OnRCManagerListener mOnRCManagerListener;

    private ArtosynAccessoryEngine artosynAccessoryEngine;
    private HostEngine hostEngine;
    private BaseAccessory baseAccessory;
    private AccessoryEngine accessoryEngine;
    private RCUSBType rcusbType;

    public static synchronized GduRCManager getInstance(Context context) {
        if (mGduRCManager == null)
            mGduRCManager = new GduRCManager(context);
        return mGduRCManager;
    }

    private GduRCManager(Context context) {
        // Keeps the application context when there is one, so the singleton never holds a
        // shorter-lived Context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public void setOnRCManagerListener(OnRCManagerListener onRCManagerListener) {
        mOnRCManagerListener = onRCManagerListener;
    }

    /**
     * One listener shared by every engine. openUsbModel reports rcusbType as last set by
     * startCheck or startCheck2.
     */
    private final OnGDUUsbListener usbListener = new OnGDUUsbListener() {
        @Override
        public void openUsbModel() {
            if (mOnRCManagerListener != null)
                mOnRCManagerListener.onUsbOpen(rcusbType);
        }

        @Override
        public void closeUsbModel() {
            if (mOnRCManagerListener != null)
                mOnRCManagerListener.onUsbClose();
        }
    };

    private UsbAccessory getAccessory() {
        // Only the first accessory is used; there is none when there is no UsbManager or the list
        // is empty.
        UsbAccessory[] accessories = mUsbManager == null ? null : mUsbManager.getAccessoryList();
        return accessories == null || accessories.length == 0 ? null : accessories[0];
    }

    public void startCheck() {
        // Set the same way on both paths, before any engine opens, so usbListener reports RC_SAGA.
        rcusbType = RCUSBType.RC_SAGA;
        if (getAccessory() != null) {
            if (artosynAccessoryEngine == null) {
                artosynAccessoryEngine = new ArtosynAccessoryEngine(mContext);
                artosynAccessoryEngine.setOnUsbListener(usbListener);
            }
            artosynAccessoryEngine.connectAccessory();
        } else {
            if (hostEngine == null) {
                // HostEngine comes from its own singleton.
                hostEngine = HostEngine.getInstance(mContext);
                hostEngine.setOnUsbListener(usbListener);
            }
            hostEngine.connectDevice();
        }
    }

    public void startCheck2() {
        UsbAccessory accessory = getAccessory();
        if (accessory == null)
            return;
        String model = accessory.getModel();
        // Reports the model, which may be null, before a branch is chosen. Comparing with equals
        // on the constants sends a null model to the AccessoryEngine branch.
        if (mOnRCManagerListener != null)
            mOnRCManagerListener.onAOACheck(model);
        if (RCUSBType.RC_SAGA.getModelStr().equals(model) || RCUSBType.RC_Z4B.getModelStr().equals(model)) {
            // The type and engine are picked only when no baseAccessory exists yet; later calls
            // reuse the one built first, whatever the model says.
            if (baseAccessory == null) {
                rcusbType = RCUSBType.RC_SAGA.getModelStr().equals(model) ? RCUSBType.RC_SAGA : RCUSBType.RC_Z4B;
                // The ports are narrowed to short; 7078 and 7088 both fit.
                baseAccessory = rcusbType == RCUSBType.RC_SAGA ? new _SagaAccessory(mContext)
                        : new Z4bAccessory(mContext, (short) GlobalVariable.UDP_SOCKET_IMG_PORT, (short) GlobalVariable.UDP_DRONE_PORT);
                baseAccessory.setOnGDUUsbListener(usbListener);
            }
            baseAccessory.beginConnectDevice();
        } else {
            rcusbType = RCUSBType.RC_O2PLUS_OLD;
            // Created with this manager as its callback, so accessoryEngine is already set when
            // the callbacks below run.
            if (accessoryEngine == null)
                accessoryEngine = new AccessoryEngine(mContext, mUsbManager, this);
            accessoryEngine.onNewIntent(new Intent());
        }
    }

    @Override
    public void onConnDeviceErr(AccessoryConnType accessoryConnType) {
        // Acts only when the result is ConnAccessorySuccess. It starts AOA and asks for a command
        // link to the drone port and an image link to the image port, and each result arrives in
        // onCreateLinkResult.
        if (accessoryConnType != AccessoryConnType.ConnAccessorySuccess)
            return;
        accessoryEngine.beginAOA();
        accessoryEngine.createLink(accessoryEngine.AOALinked_CMD, (short) GlobalVariable.UDP_DRONE_PORT);
        accessoryEngine.createLink(accessoryEngine.AOALinked_IMG, (short) GlobalVariable.UDP_SOCKET_IMG_PORT);
    }

    @Override
    public void onCreateLinkResult(int linkId, byte linkType) {
        // When the command link is up, the RC counts as open; when the image link is up, the image
        // stream is connected. Other link types are ignored.
        if (linkType == accessoryEngine.AOALinked_CMD && mOnRCManagerListener != null)
            mOnRCManagerListener.onUsbOpen(RCUSBType.RC_O2PLUS_OLD);
        else if (linkType == accessoryEngine.AOALinked_IMG)
            accessoryEngine.connectImg();
    }

    @Override
    public void onDeviceDisconnected() {
        if (mOnRCManagerListener != null)
            mOnRCManagerListener.onUsbClose();
    }

    /** Closes the USB link; the engine and its local proxy stay for a reconnect. */
    public void closeConnect() {
        // Calls each engine that exists; more than one may be closed.
        if (baseAccessory != null)
            baseAccessory.destorySomeThing();
        if (artosynAccessoryEngine != null)
            artosynAccessoryEngine.closeAccessory();
        if (hostEngine != null)
            hostEngine.closeDevice();
        if (accessoryEngine != null)
            accessoryEngine.stop();
    }

    /** Hands a frame of a file upload (a route) to the RC. */
    public void sendData2Usb2(byte[] data, int len) {
        // Sends through the first engine that exists, in this fixed order, so only one receives
        // the data; with none, the call does nothing.
        if (baseAccessory != null)
            baseAccessory.sendFileDataByUsb2(data, len);
        else if (artosynAccessoryEngine != null)
            artosynAccessoryEngine.sendData2USB(data, len);
        else if (hostEngine != null)
            hostEngine.sendData2USB(data, len);
        else if (accessoryEngine != null)
            accessoryEngine.addDataWithNoHeader(data, len, AccessoryEngine.linked_ID);
    }

    public void onDestroy() {
        if (baseAccessory != null)
            baseAccessory.onDestroy();
        if (artosynAccessoryEngine != null)
            artosynAccessoryEngine.removeListener();
        if (accessoryEngine != null) {
            accessoryEngine.onDestory();
            if (accessoryEngine.getTcpSocket() != null)
                accessoryEngine.getTcpSocket().onDestory();
        }
        // hostEngine is only dropped here; its own singleton is not released.
        baseAccessory = null;
        artosynAccessoryEngine = null;
        hostEngine = null;
        accessoryEngine = null;
        synchronized (GduRCManager.class) {
            // Clears the singleton only if it is still this object, so the next getInstance builds
            // a new manager.
            if (mGduRCManager == this)
                mGduRCManager = null;
        }
    }
}
