package com.evralix.api.RoutePlanning;

/**
 * Why a route ended or could not start.
 */
public enum EnumRoutePlanningErrStatus {
    ConnDroneErr,
    createRoutePlanningFail,
    sendRoutePlanning2DroneFail,
    RoutePlanningNotExit,
    RoutePlanningPerform,
    DroneExecuteFail
}
