/*
 * Exercises the USB host path. A UsbDevice is registered with the shadow UsbManager, and
 * RcUsbDeviceConnectionShadow routes that device's transfers to an RcStandIn, which forwards to an
 * AircraftStandIn on AIRCRAFT_PORT. The test connects and checks a command round trip. It then
 * injects malformed packets and checks the link still carries commands. Finally it closes the
 * device, checks the proxy's port is free, reconnects, and checks that exactly one HostEngine
 * receiver thread is running.
 */
package com.evralix.remotecontrol;

import static com.evralix.api.ConnectedTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evralix.remotecontrol.usb.HostEngine;
import com.evralix.stubs.AircraftStandIn;
import com.evralix.stubs.RcStandIn;
import com.evralix.stubs.RcUsbDeviceConnectionShadow;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first generation with the RC as a USB device: connectUSB runs HostEngine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RcUsbDeviceConnectionShadow.class)
public class HostRcTest extends RcLinkTest {

    @Test
    public void hostModeEngineCarriesTheLink() throws Exception {
        // One interface of class 0xFF with two bulk IN endpoints (6 and 8) and one bulk OUT
        // endpoint (1), each with 512-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "rc", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 6, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 8, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "rc", 0, 100);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xAAAA, 1, 0, 0, 0, "maker", "rc", "1.0",
                new UsbConfiguration[]{configuration}, "serial-1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial-1";
                    }
                });
        // Registers the device with permission already granted, so connectUSB can open it.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        aircraft = new AircraftStandIn(AIRCRAFT_PORT, "SN-VIA-RC-0000001");
        rc = new RcStandIn(AIRCRAFT_PORT);
        // Set before connecting, so the shadow connection hands the engine's transfers to this RC.
        RcUsbDeviceConnectionShadow.rc = rc;

        api = startSdk();
        api.connectUSB();
        waitFor(() -> api.isUsbConnected() && events.contains("connect"));
        commandReachesTheAircraftAndItsReplyComesBack();
        // packets the RC garbles: user data longer than what came, a stray 0x55 after a frame, a
        // length byte of 0x80 or more; the link goes on
        byte[] overlong = RcStandIn.sagaPacket(133, new byte[502]);
        overlong[6] = (byte) 0xFE;
        overlong[7] = 1;
        // Each packet goes straight into the host stream. After all three, a round trip must still
        // succeed.
        rc.hostInject(overlong);
        rc.hostInject(RcStandIn.sagaPacket(133, new byte[]{0x55, 4, 1, 2, 0x30, 9, 0x77, (byte) 0xF0, 0x55}));
        rc.hostInject(RcStandIn.sagaPacket(133, new byte[]{0x55, (byte) 0xFC, 0, 0, 0, 0, 0, 0}));
        commandReachesTheAircraftAndItsReplyComesBack();

        // unplugged, the proxy's ports are free; plugged again, one receiver serves the link
        HostEngine engine = HostEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.closeDevice();
        waitFor(() -> !api.isUsbConnected());
        // Binding port 9000 on the local host address throws if anything still holds it. Success
        // means closing the device released the proxy's socket.
        new DatagramSocket(new InetSocketAddress(InetAddress.getLocalHost(), 9000)).close();
        Thread.sleep(500);
        api.connectUSB();
        waitFor(() -> api.isUsbConnected());
        commandReachesTheAircraftAndItsReplyComesBack();
        // Counts live threads that are in a run method of a HostEngine inner class, skipping those
        // inside captureUsbStream or a java.util.TimerThread. Exactly one such thread after
        // reconnecting means the first connection's receiver has ended.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(HostEngine.class.getName() + "$") && f.getMethodName().equals("run"))
                        && Arrays.stream(stack).noneMatch(f -> f.getMethodName().equals("captureUsbStream")
                        || f.getClassName().equals("java.util.TimerThread"))).count());

        // Releases the SDK's resources and waits until the USB link is reported down.
        api.releaseResource();
        waitFor(() -> !api.isUsbConnected());
    }
}
