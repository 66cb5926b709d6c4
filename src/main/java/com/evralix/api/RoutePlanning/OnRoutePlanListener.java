package com.evralix.api.RoutePlanning;

/**
 * Reports of a route's creation, upload and run.
 */
public interface OnRoutePlanListener {
    void beginCreateRoutePlan();

    void createRoutePlanSuccess(boolean isSuccess, String taskNum);

    void beginSendRoutePlan2Drone();

    void sendRoutePlane2DroneSuccess(boolean isSuccess);

    void progressOfSendRoutePlanning2Drone(float progress);

    void onRoutePlanningRunningStatus(EnumRoutePlanningRunningStatus status, short currentNum, EnumRoutePlanningTaskStatus taskStatus);

    void OnRoutePlanningExit(EnumRoutePlanningErrStatus errStatus);

    void onMsgLog(String msg);
}
