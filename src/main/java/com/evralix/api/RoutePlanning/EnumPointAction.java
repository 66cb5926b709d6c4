package com.evralix.api.RoutePlanning;

/**
 * 航点动作
 */
public enum EnumPointAction {
    TakePhoto("TakePhoto");

    public final String pointActionName;

    EnumPointAction(String pointActionName) {
        this.pointActionName = pointActionName;
    }
}
