package com.evralix.api.Util;

import com.evralix.drone.DroneException;
import com.evralix.gdusocketmodel.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolManager {

    /** Battery percent under which the aircraft's power counts as low. */
    public static final int LOW_POWER = 20;
    /** Fewer satellites than this leave the GPS position weak. */
    public static final int MIN_SATELLITES = 6;

    /** The aircraft's warnings as its latest telemetry shows them. */
    public static DroneException getDroneException() {
        DroneException droneException = new DroneException();
        droneException.setLowPower(GlobalVariable.power_drone < LOW_POWER);
        droneException.setGpsWeak(GlobalVariable.satellite_drone < MIN_SATELLITES);
        droneException.setHolderErr(GlobalVariable.HolderIsErr != 0);
        droneException.setBatteryCellWarning(GlobalVariable.isBatteryCellWaring);
        droneException.setNearNoFlyZone(GlobalVariable.HadNearWarnZone);
        droneException.setSelfCheckErr(GlobalVariable.CheckSelfResult != 0);
        return droneException;
    }

    /** A millisecond timestamp as yyyyMMdd_HHmmss, the form of the media file names. */
    public static String getTime(long timestamp) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timestamp));
    }
}
