/*
 * Names the flight states, each paired with an integer key, and maps keys back to constants.
 */
package com.evralix.sdk.flightcontroller;

/**
 * 飞行状态定义
 */
public enum FlightState {
	FLING           (0),
	GROUND  		(1),
	TAKEOFF 		(2),
	LANDING			(3),
	HOVERING		(4),
    BACKING			(6);

    private int key;

    FlightState(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }


    /**
     * Scans values() in order; a key with no constant, such as 5, returns null.
     */
    public static FlightState fromKey(int key) {
        for (FlightState v : values()) {
            if (v.getKey() == key) {
                return v;
            }
        }

        return null;
    }


}
