/*
 * Image-transmission component that registers a receive listener on the shared socket at
 * construction and reports link state and signal quality from it. The first packet sets the
 * inherited connected flag and notifies the component listener. Each packet then turns the global
 * ground and sky signal values into percentages for the quality callback. isConnected reads the
 * global link status instead of the flag. The firmware version is requested through the shared
 * communication object and formatted from the reply.
 */
package com.evralix.sdk.airlink;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;

/**
 * 图传组件
 *
 */

public class GDUAirLink extends BaseComponent {

    private SignalQualityCallback signalQualityCallback;

    private GduCommunication3 communication;

    public GDUAirLink() {
        communication = GduSocketManager.getInstance().getCommunication();
        GduSocketManager.getInstance().getGduCESocket().setAirLinkReceivedListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(Object data) {
                // Nothing here ever sets connected back to false, so the listener only ever
                // receives true.
                if (!connected) {
                    connected = true;
                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }
                if (signalQualityCallback != null) {
                    //信号强度0-120，换算为0-100
                    int uplinkQuality = (int) (100.0 - ((GlobalVariable.arlink_grdSignalQuality * 100) / 120.0));
                    int downlinkQuality = (int) (100.0 - ((GlobalVariable.arlink_skySignalQuality * 100) / 120.0));
                    signalQualityCallback.onUpdate(uplinkQuality, downlinkQuality);
                }
            }
        });
    }

    private String formatVersion(GduFrame3 frame) {
        if (frame == null || frame.frameContent == null) {
            return null;
        }
        // Joins the first three content bytes with dots, so bytes {1, 2, 3} give "1.2.3". The
        // bytes are Java signed bytes.
        return frame.frameContent[0] + "." + frame.frameContent[1] + "." + frame.frameContent[2];
    }

    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) {
        this.signalQualityCallback = callback;
    }

    @Override
    public boolean isConnected() {
        // True only when the global link status equals 1, whatever the connected flag holds.
        return GlobalVariable.arlink_linkStatus == 1;
    }

    @Override
    public void getFirmwareVersion(final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // With no communication object or no callback, the method returns without calling back at
        // all.
        if (this.communication == null || callback == null) {
            return;
        }

        this.communication.getImageTransmissionVersion((reply, content) -> {
            String version = formatVersion(content);
            if (version != null) {
                callback.onSuccess(version);
            } else {
                // A reply without a frame or content is reported as a timeout.
                callback.onFailure(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    @Override
    protected void reset2() {
        // Only the callbacks are dropped; the socket listener and the connected flag stay as they
        // are.
        this.signalQualityCallback = null;
        this.componentListener = null;
    }

    @Override
    public void setComponentListener(ComponentListener listener) {
        this.componentListener = listener;
    }

}
