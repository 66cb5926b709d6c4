package com.evralix.api.RoutePlanning;

/**
 * The running state that the aircraft's route state frame (0x49) reports.
 */
public enum EnumRoutePlanningRunningStatus {
    RUNNING,
    PAUSE,
    FINISH,
    EXITBYUSER,
    FAIL
}
