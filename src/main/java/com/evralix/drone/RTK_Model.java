package com.evralix.drone;

/**
 * The aircraft's RTK positioning state, as the B telemetry reports it (byte 31).
 */
public enum RTK_Model {
    NONE,
    SINGLE,
    FLOAT,
    FIXED;

    /** A code outside 0..3 gives NONE. */
    public static RTK_Model get(byte code) {
        return code > 0 && code < values().length ? values()[code] : NONE;
    }
}
