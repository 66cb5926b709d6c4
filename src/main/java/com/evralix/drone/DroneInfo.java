package com.evralix.drone;

/**
 * One telemetry snapshot, as GduInfoManager's listeners get it.
 */
public class DroneInfo {

    private double latitude;
    private double longitude;
    /** Metres above the take-off point. */
    private float height;
    /** Metres from the take-off point. */
    private float distance;
    /** Metres per second. */
    private float horizontalVelocity;
    private float verticalVelocity;
    /** Heading in degrees, 0 to 359. */
    private short planeAngle;
    private int satelliteNum;
    private int dronePower;
    private int rcPower;
    private byte flyState;
    private boolean planeHadLock;
    private short gimbalPitch;
    private short gimbalRoll;
    private short gimbalYaw;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public float getHorizontalVelocity() { return horizontalVelocity; }
    public void setHorizontalVelocity(float horizontalVelocity) { this.horizontalVelocity = horizontalVelocity; }
    public float getVerticalVelocity() { return verticalVelocity; }
    public void setVerticalVelocity(float verticalVelocity) { this.verticalVelocity = verticalVelocity; }
    public short getPlaneAngle() { return planeAngle; }
    public void setPlaneAngle(short planeAngle) { this.planeAngle = planeAngle; }
    public int getSatelliteNum() { return satelliteNum; }
    public void setSatelliteNum(int satelliteNum) { this.satelliteNum = satelliteNum; }
    public int getDronePower() { return dronePower; }
    public void setDronePower(int dronePower) { this.dronePower = dronePower; }
    public int getRcPower() { return rcPower; }
    public void setRcPower(int rcPower) { this.rcPower = rcPower; }
    public byte getFlyState() { return flyState; }
    public void setFlyState(byte flyState) { this.flyState = flyState; }
    public boolean isPlaneHadLock() { return planeHadLock; }
    public void setPlaneHadLock(boolean planeHadLock) { this.planeHadLock = planeHadLock; }
    public short getGimbalPitch() { return gimbalPitch; }
    public void setGimbalPitch(short gimbalPitch) { this.gimbalPitch = gimbalPitch; }
    public short getGimbalRoll() { return gimbalRoll; }
    public void setGimbalRoll(short gimbalRoll) { this.gimbalRoll = gimbalRoll; }
    public short getGimbalYaw() { return gimbalYaw; }
    public void setGimbalYaw(short gimbalYaw) { this.gimbalYaw = gimbalYaw; }
}
