package com.evralix.api.listener;

public interface OnLowBatteryReturnListener {
    void onSmartBack(int count);

    void onReciprocal(int count);
}
