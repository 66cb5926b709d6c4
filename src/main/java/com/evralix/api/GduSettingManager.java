package com.evralix.api;

public class GduSettingManager {

    /**
     * The answer to a query: onSetSucceed gets what the aircraft reported.
     */
    public interface OnSettingListener {
        void onSetSucceed(Object data);

        void onSetFailed();
    }
}
