/*
 * Handles the USB permission broadcast. Each broadcast is logged with its action and grant flag,
 * and when the action is ACTION_USB_PERMISSION and EXTRA_PERMISSION_GRANTED is true, onConnDevice
 * is called on the registered listener. Other actions and refusals are only logged.
 */
package com.evralix.remotecontrol.usb.saga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.evralix.util.logs.RonLog2File;

public class SagaAccessoryReceiver extends BroadcastReceiver {


    /**
     * Must match the action of the intent used when permission was requested, or grants never
     * reach onConnDevice.
     */
    public final String ACTION_USB_PERMISSION = "com.android.gdu.saga.USB_PERMISSION";

    private OnReceiverListener onReceiverListener;

    public void setOnReceiverListener(OnReceiverListener onReceiverListener) {
        this.onReceiverListener = onReceiverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //获取当前的权限
        String action = intent.getAction();
        // A missing extra counts as refused.
        boolean ps = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        RonLog2File.getSingle().saveData("onReceive:" + ps + "," + action);

        if (action.equals(ACTION_USB_PERMISSION)) {
            //判断权限是否已经同意
            if (ps) {
                //同意,如果注册了，则回调
                if (null != onReceiverListener) {
                    onReceiverListener.onConnDevice();
                }
            }
        }

    }

    public interface OnReceiverListener {

        void onConnDevice();

        void onDisConn();
    }

}
