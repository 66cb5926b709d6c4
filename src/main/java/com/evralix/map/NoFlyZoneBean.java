/*
 * Plain holder for a named circle: a centre latitude and longitude and a radius. Each getter
 * returns what its setter last stored, with no checks.
 */
package com.evralix.map;

/**
 * A no-fly zone: a circle around a point.
 */
public class NoFlyZoneBean {

    private String name;
    private double latitude;
    private double longitude;
    private double radius;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
}
