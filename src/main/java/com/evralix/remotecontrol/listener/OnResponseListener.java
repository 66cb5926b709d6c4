package com.evralix.remotecontrol.listener;

/**
 * Receives raw response data.
 */
public interface OnResponseListener {

    /**
     * Implementations get the unparsed bytes and do their own decoding.
     */
    void onDataReceived(byte[] buffer);
}
