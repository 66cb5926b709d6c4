package com.evralix.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for the battery broadcast: the phone being powered over USB means the RC is
 * plugged in, and its end means it was pulled out.
 */
public class GduUsbReceiver extends BroadcastReceiver {

    private boolean destroyed;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (destroyed || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            return;
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        GduDroneApi.getInstance().usbHadConnected(context, plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public void onDestory() {
        destroyed = true;
    }
}
