/*
 * Lazily created singleton that owns the USB connection to a remote controller, registers a
 * battery-changed broadcast receiver, and passes USB mode changes on to an outside listener.
 * onCreate must run first. It stores the context, registers the receiver once, and builds a
 * SagaUsbConnection wired to internalListener. The send, notify and upgrade methods all delegate
 * to that connection and do nothing, or return false, while it is null. isChargeByUsb opens or
 * closes the connection, and onDestory unregisters the receiver and releases the connection.
 * usbModel and two GlobalVariable flags are the state shared with the internal listener.
 */
package com.evralix.remotecontrol.usb.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.evralix.common.GlobalVariable;
import com.evralix.drone.PlanType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.manager.OnChargeByUsbListener;
import com.evralix.remotecontrol.usb.UsbConnection;
import com.evralix.remotecontrol.usb.saga.SagaUsbConnection;

/**
 * Usb管理类
 */
public class GduUsbManager {

    private static GduUsbManager instance;

    private UsbConnection connection;

    private Context context;

    /**
     * Set and cleared only by internalListener; isChargeByUsb reads it to skip opening a
     * connection that is already in USB mode.
     */
    private boolean usbModel;// 是否有vid进入

    private BatteryReceiver receiver;

    private OnChargeByUsbListener chargeByUsbListener;// 充电监听

    private OnGDUUsbListener gduUsbListener;// usb监听

    private GduUsbManager() {

    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static GduUsbManager getInstance() {
        if (instance == null) {
            instance = new GduUsbManager();
        }
        return instance;
    }

    public void setOnChargeByUsbListener(OnChargeByUsbListener listener) {
        this.chargeByUsbListener = listener;
    }

    public void setOnGDUUsbListener(OnGDUUsbListener listener) {
        this.gduUsbListener = listener;
    }

    public void onCreate(Context context) {
        this.context = context;

        // The receiver is registered only once, but a new connection is built and wired on every
        // call to onCreate.
        if (receiver == null) {
            // 注册电池广播
            receiver = new BatteryReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }

        connection = new SagaUsbConnection(this.context);
        connection.setUsbListener(internalListener);
    }

    /**
     * Instance field initializers run at construction, so this listener is already set when
     * onCreate hands it to the connection. Opening sets both usbModel and GlobalVariable.isKuXin,
     * while closing clears only usbModel; each then forwards to the outside listener if one is
     * set.
     */
    private OnGDUUsbListener internalListener = new OnGDUUsbListener() {
        @Override
        public void openUsbModel() {
            usbModel = true;
            GlobalVariable.isKuXin = true;
            if (gduUsbListener != null) {
                gduUsbListener.openUsbModel();
            }
        }

        @Override
        public void closeUsbModel() {
            usbModel = false;
            if (gduUsbListener != null) {
                gduUsbListener.closeUsbModel();
            }
        }
    };

    /**
     * Reports false when onCreate has not built a connection; otherwise the connection decides.
     */
    public boolean isHadConnRC() {
        if (connection != null) {
            return connection.isRemoteConnected();
        }

        return false;
    }

    /**
     * The receiver is unregistered only while a context is held. The connection is released but
     * the field keeps the object, which isChargeByUsb later reuses.
     */
    public void onDestory() {
        if (context != null) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            context = null;
        }

        if (connection != null) {
            connection.release();
        }
    }

    public void notifyRemoteReverse(boolean status) {
        if (connection != null) {
            connection.notifyRemoteReverse(status);
        }
    }

    /**
     * 发送频点给kx遥控器
     */
    public void sendfrequencyID2Remote(byte[] freqpoint) {
        if (connection != null) {
            connection.sendFrequencyId(freqpoint);
        }
    }

    /**
     * 通过usb发送文件数据给遥控器
     * */
    public boolean sendFileDataByUsb(byte[] sendBytes, int id) {
        // Returns the connection's own result, or false when there is no connection.
        if (connection != null) {
            return connection.sendFileData(sendBytes, id);
        }
        return false;
    }

    public boolean sendData2Usb2(byte[] sendBytes, int eventId) {
        if (connection != null) {
            return connection.sendData(sendBytes, eventId);
        }
        return false;
    }

    public void startFwUpgrade(String fwPath, FwUpgradeProgressListener listener) {
        if (connection != null) {
            connection.startFwUpgrade(fwPath, listener);
        }
    }

    /**
     * The charge listener is told first in every case. With use true and usbModel false, an
     * existing connection is opened. A null connection is first rebuilt, unless no accessory is
     * attached or the first accessory's model matches the Z4B model name; in that case only
     * isZ4b_zt is set and nothing opens. With use false, any connection is closed regardless of
     * usbModel. For example, use true while usbModel is already true only notifies the listener.
     */
    public void isChargeByUsb(boolean use) {
        if (chargeByUsbListener != null) {
            chargeByUsbListener.onCharge(use);
        }

        if (use && !usbModel) {
            if (connection == null) {//第一次插拔会为空，重新去创建connection对象（非第一次插拔是不为空，不重新创建对象，而复用拔的时候未置空的那个对象）
                //第一次插充电器，去判断是否z4b
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbAccessory[] accessories = usbManager.getAccessoryList();
                if (accessories != null && accessories.length > 0) {
                    // Only the first accessory in the list is compared.
                    if (accessories[0].getModel().equals(PlanType.O2Plan_Z4B.getModelName())) {
                        GlobalVariable.isZ4b_zt = true;
                    } else {
                        connection = new SagaUsbConnection(this.context);
                        connection.setUsbListener(internalListener);
                    }
                }
            }

            if (connection != null) {
                connection.open();
            }
        } else if (!use && connection != null) {
            connection.close();
        }
    }
}
