/*
 * Handles USB broadcasts by action: a custom permission action, accessory detached, and accessory
 * attached.
 */
package com.evralix.remotecontrol.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

public class RCBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.gdutech.action.USB_PERMISSION".equals(action)) {

        } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED
                .equals(action)) {
            // Only the detached branch reads the accessory from the intent extras.
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED
                .equals(action)) {

        }
    }
}
