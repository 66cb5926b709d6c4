package com.evralix.drone;

/**
 * A flight mode; GduControlManager takes it as a type only.
 */
public enum FlightMode {
}
