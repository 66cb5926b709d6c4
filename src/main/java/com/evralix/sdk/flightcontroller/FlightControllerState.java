/*
 * Holds a Serializable snapshot of aircraft telemetry: position, home point, attitude, go-home
 * progress, mode and state, limit flags, motors, satellite count, velocities, flight time and
 * simulator flag. Each field has a plain getter and setter with no checks, so each value is
 * whatever the last setter wrote, or the Java default. getString joins most fields into one
 * diagnostic line. Callback is a one-method interface for receiving a snapshot.
 */
package com.evralix.sdk.flightcontroller;

import com.evralix.drone.LocationCoordinate2D;
import com.evralix.drone.LocationCoordinate3D;
import com.evralix.flightcontroller.GoHomeAssessment;

import java.io.Serializable;

/**
 * Serializing an instance only works if every non-null object field (Attitude, the location types,
 * GoHomeAssessment and the enums) is itself Serializable.
 */
public class FlightControllerState implements Serializable {
    private float distance;//飞行距离
    private LocationCoordinate2D homeLocation;//返航点信息
    private Attitude attitude;//姿态
    private GoHomeExecutionState goHomeExecutionState;//返航状态
    private LocationCoordinate3D aircraftLocation;//飞机坐标信息
    private FlightMode flightMode;//飞行模式
    /**
     * Height and radius limit flags are stored separately, and nothing ties them to the location
     * or distance values.
     */
    private boolean hasReachedMaxFlightHeight;//到达限定高度
    private boolean hasReachedMaxFlightRadius;//到达限定距离
    private boolean isHomeLocationSet;//返航点是否设置
    private boolean isGoingHome;//是否返航中
    /**
     * Left out of getString, so it never shows in that text.
     */
    private float takeoffLocationAltitude;//起飞高度
    private int goHomeHeight;//返航高度
    private boolean isFlying;//是否飞行中
    private boolean motorsOn;//电机是否解锁
    private int satelliteCount;//卫星
    /**
     * FlightState.fromKey returns null for unknown keys, so a value taken from it can be null
     * here.
     */
    private FlightState flightState;
    /**
     * Units are not fixed by this class; getString prints X and Y together as horizontal speed and
     * Z as vertical speed.
     */
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    /**
     * Also left out of getString.
     */
    private GoHomeAssessment goHomeAssessment;

    public Attitude getAttitude() {
        return attitude;
    }

    public void setAttitude(Attitude attitude) {
        this.attitude = attitude;
    }

    public GoHomeExecutionState getGoHomeExecutionState() {
        return goHomeExecutionState;
    }

    public void setGoHomeExecutionState(GoHomeExecutionState goHomeExecutionState) {
        this.goHomeExecutionState = goHomeExecutionState;
    }

    public LocationCoordinate2D getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(LocationCoordinate2D homeLocation) {
        this.homeLocation = homeLocation;
    }

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public void setAircraftLocation(LocationCoordinate3D aircraftLocation) {
        this.aircraftLocation = aircraftLocation;
    }

    public FlightMode getFlightMode() {
        return flightMode;
    }

    public void setFlightMode(FlightMode flightMode) {
        this.flightMode = flightMode;
    }

    public boolean isHasReachedMaxFlightHeight() {
        return hasReachedMaxFlightHeight;
    }

    public void setHasReachedMaxFlightHeight(boolean hasReachedMaxFlightHeight) {
        this.hasReachedMaxFlightHeight = hasReachedMaxFlightHeight;
    }

    public boolean isHasReachedMaxFlightRadius() {
        return hasReachedMaxFlightRadius;
    }

    public void setHasReachedMaxFlightRadius(boolean hasReachedMaxFlightRadius) {
        this.hasReachedMaxFlightRadius = hasReachedMaxFlightRadius;
    }

    public boolean isHomeLocationSet() {
        return isHomeLocationSet;
    }

    public void setHomeLocationSet(boolean homeLocationSet) {
        isHomeLocationSet = homeLocationSet;
    }

    public boolean isGoingHome() {
        return isGoingHome;
    }

    public void setGoingHome(boolean goingHome) {
        isGoingHome = goingHome;
    }

    public boolean isFlying() {
        return isFlying;
    }

    public void setFlying(boolean flying) {
        isFlying = flying;
    }

    public boolean isMotorsOn() {
        return motorsOn;
    }

    public void setMotorsOn(boolean motorsOn) {
        this.motorsOn = motorsOn;
    }


    public int getGoHomeHeight() {
        return goHomeHeight;
    }

    public void setGoHomeHeight(int goHomeHeight) {
        this.goHomeHeight = goHomeHeight;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public void setVelocityZ(float velocityZ) {
        this.velocityZ = velocityZ;
    }

    /**
     * Declared mid-class but is an ordinary field that starts at 0 until set.
     */
    private int flightTimeInSeconds;//飞行工作时间

    public int getFlightTimeInSeconds() {
        return flightTimeInSeconds;
    }

    public void setFlightTimeInSeconds(int flightTimeInSeconds) {
        this.flightTimeInSeconds = flightTimeInSeconds;
    }
    //飞行状态
    public FlightState getFlightState() {
        return flightState;
    }

    public void setFlightState(FlightState flightState) {
        this.flightState = flightState;
    }

    /**
     * Starts false until setSimulatorActive is called.
     */
    private boolean isSimulatorActive;

    public boolean isSimulatorActive() {
        return isSimulatorActive;
    }

    public void setSimulatorActive(boolean simulatorActive) {
        isSimulatorActive = simulatorActive;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getTakeoffLocationAltitude() {
        return takeoffLocationAltitude;
    }

    public void setTakeoffLocationAltitude(float takeoffLocationAltitude) {
        this.takeoffLocationAltitude = takeoffLocationAltitude;
    }

    public GoHomeAssessment getGoHomeAssessment() {
        return goHomeAssessment;
    }

    public void setGoHomeAssessment(GoHomeAssessment goHomeAssessment) {
        this.goHomeAssessment = goHomeAssessment;
    }

    /**
     * The text starts with a leading comma. attitude, homeLocation and aircraftLocation are called
     * with toString(), so any of them still null throws NullPointerException; other null fields
     * print as "null".
     */
    public String getString(){
        StringBuilder builder = new StringBuilder();
        builder.append(",姿态：" + attitude.toString());
        builder.append(",返航状态：" +goHomeExecutionState);
        builder.append(",返航点信息：" +homeLocation.toString());
        builder.append(",飞机坐标信息：" +aircraftLocation.toString());
        builder.append(",飞行距离：" +distance);
        builder.append(",飞行模式：" +flightMode);
        builder.append(",飞行状态：" +flightState);
        builder.append(",到达限定高度：" +hasReachedMaxFlightHeight);
        builder.append(",到达限定距离：" +hasReachedMaxFlightRadius);
        builder.append(",返航点是否设置：" +isHomeLocationSet);
        builder.append(",是否返航中：" +isGoingHome);
        builder.append(",返航高度：" +goHomeHeight);
        builder.append(",是否飞行中：" +isFlying);
        builder.append(",电机是否解锁：" +motorsOn);
        builder.append(",卫星：" +satelliteCount);
        // X and Y share one label, separated by a single space.
        builder.append("  ,水平速度"+velocityX + " "+velocityY);
        builder.append("  ,垂直速度"+velocityZ);
        builder.append("  ,飞行时间: "+flightTimeInSeconds);
        builder.append("  ,模拟飞行开启: "+isSimulatorActive);

        return builder.toString();
    }
    /**
     * As a single-method interface it can be implemented with a lambda taking the updated
     * snapshot.
     */
    public interface Callback{
        void onUpdate(FlightControllerState flightControllerState);
    }
}
