package com.evralix.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the RC's USB device in host mode: the device connection's bulk transfers go to the
 * RC stand-in (rc), OUT ones as its input, IN ones on the data endpoint as its answers; the
 * video endpoint stays quiet. Tests name it in @Config(shadows = ...).
 */
@Implements(UsbDeviceConnection.class)
public class RcUsbDeviceConnectionShadow extends ShadowUsbDeviceConnection {

    public static volatile RcStandIn rc;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        byte[] data = new byte[length];
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            System.arraycopy(buffer, offset, data, 0, length);
            rc.hostOut(data, length);
            return length;
        }
        try {
            if (endpoint.getEndpointNumber() == 6) {
                Thread.sleep(timeout);
                return -1;
            }
            int n = rc.hostIn(data, length, timeout);
            if (n > 0)
                System.arraycopy(data, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
