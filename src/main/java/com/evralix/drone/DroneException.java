package com.evralix.drone;

/**
 * The aircraft's warnings, taken from its telemetry.
 */
public class DroneException {

    private boolean lowPower;
    private boolean gpsWeak;
    private boolean holderErr;
    private boolean batteryCellWarning;
    private boolean nearNoFlyZone;
    private boolean selfCheckErr;

    public boolean isLowPower() { return lowPower; }
    public void setLowPower(boolean lowPower) { this.lowPower = lowPower; }
    public boolean isGpsWeak() { return gpsWeak; }
    public void setGpsWeak(boolean gpsWeak) { this.gpsWeak = gpsWeak; }
    public boolean isHolderErr() { return holderErr; }
    public void setHolderErr(boolean holderErr) { this.holderErr = holderErr; }
    public boolean isBatteryCellWarning() { return batteryCellWarning; }
    public void setBatteryCellWarning(boolean batteryCellWarning) { this.batteryCellWarning = batteryCellWarning; }
    public boolean isNearNoFlyZone() { return nearNoFlyZone; }
    public void setNearNoFlyZone(boolean nearNoFlyZone) { this.nearNoFlyZone = nearNoFlyZone; }
    public boolean isSelfCheckErr() { return selfCheckErr; }
    public void setSelfCheckErr(boolean selfCheckErr) { this.selfCheckErr = selfCheckErr; }
}
