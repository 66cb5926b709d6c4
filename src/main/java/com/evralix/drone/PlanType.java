package com.evralix.drone;

/**
 * The aircraft model, as its C telemetry reports it.
 */
public enum PlanType {
    O2Plan_Plus,
    O2Plan_Gek,
    O2Plan_ByrdT,
    O2Plan_008,
    O2Plan_006,
    O2Plan_5_8G,
    O2Plan_Z4B,
    O2Plan_Other
}
