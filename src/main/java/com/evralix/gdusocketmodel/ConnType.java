package com.evralix.gdusocketmodel;

/**
 * The way the app reaches the aircraft.
 */
public enum ConnType {
    MGP03_WIFI,
    MGP03_RC_USB,
    MGP03_NONE
}
