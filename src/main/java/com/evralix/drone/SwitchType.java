package com.evralix.drone;

/**
 * Which obstacle-avoidance sensors a switch acts on.
 */
public enum SwitchType {
    OBSTACLE_FRONT,
    OBSTACLE_ALL
}
