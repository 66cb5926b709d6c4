/*
 * Callback that receives a list of NoFlyZoneBean in one call.
 */
package com.evralix.map;

import java.util.List;

public interface OnNearbyNoflyListener {
    void onGetNearbyNofly(List<NoFlyZoneBean> noFlyZones);
}
