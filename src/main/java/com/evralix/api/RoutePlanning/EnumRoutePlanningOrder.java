package com.evralix.api.RoutePlanning;

/**
 * 航线任务指令: execute, pause, resume, end.
 */
public enum EnumRoutePlanningOrder {
    START((byte) 1),
    PAUSE((byte) 2),
    RESUME((byte) 3),
    STOP((byte) 4);

    public final byte order_index;

    EnumRoutePlanningOrder(byte order_index) {
        this.order_index = order_index;
    }
}
