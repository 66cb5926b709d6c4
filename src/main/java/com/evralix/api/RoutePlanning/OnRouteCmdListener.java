package com.evralix.api.RoutePlanning;

/**
 * The aircraft's answer to a route order.
 */
public interface OnRouteCmdListener {
    void setSuccess(boolean isSuccess, byte resultType);
}
