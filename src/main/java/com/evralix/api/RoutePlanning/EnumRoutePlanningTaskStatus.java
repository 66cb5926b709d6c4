package com.evralix.api.RoutePlanning;

/**
 * Whether the aircraft hovers at a route point.
 */
public enum EnumRoutePlanningTaskStatus {
    TASK_NONE,
    TASK_HOVERING
}
