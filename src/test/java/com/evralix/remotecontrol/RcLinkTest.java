package com.evralix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evralix.api.ConnectedTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import com.evralix.api.GduDroneApi;
import com.evralix.config.GduConfig;
import com.evralix.api.ConnectedTest;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.AircraftStandIn;
import com.evralix.stubs.RcStandIn;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The SDK linked to the aircraft stand-in through the RC stand-in on the USB accessory port.
 */
public abstract class RcLinkTest {

    static final int AIRCRAFT_PORT = 7188;

    AircraftStandIn aircraft;
    RcStandIn rc;
    GduDroneApi api;
    /**
     * A copy-on-write list, because the SDK's listener adds events while the test thread reads
     * them inside waitFor.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        if (api != null)
            api.onDestroy();
        if (rc != null)
            rc.unplug();
        if (aircraft != null)
            aircraft.stop();
    }

    static Path accessoryFile() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
    }

    /** The RC reporting the model, plugged in with the app's permission. */
    RcStandIn plugIn(RcStandIn.Kind kind, String model) throws Exception {
        UsbAccessory accessory = new UsbAccessory("maker", model, "rc", "1.0", null, "serial-1");
        ShadowUsbManager usbManager = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        usbManager.setAttachedUsbAccessory(accessory);
        usbManager.grantPermission(accessory);
        if (aircraft == null)
            aircraft = new AircraftStandIn(AIRCRAFT_PORT, "SN-VIA-RC-0000001");
        return new RcStandIn(kind, accessoryFile(), AIRCRAFT_PORT);
    }

    GduDroneApi startSdk() {
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        GduDroneApi api = GduDroneApi.getInstance();
        api.init(RuntimeEnvironment.getApplication());
        api.setOnDroneConnectListener(ConnectedTest.recordingListener(events));
        return api;
    }

    /** The RC of that kind plugged in, the SDK started and linked through it by connectUSB2. */
    void connectThrough(RcStandIn.Kind kind, String model) throws Exception {
        rc = plugIn(kind, model);
        startAndLinkThroughTheRc();
    }

    void startAndLinkThroughTheRc() throws InterruptedException {
        api = startSdk();
        api.connectUSB2();
        // Both conditions must hold: the USB link is open and the recording listener has logged
        // "connect".
        waitFor(() -> api.isUsbConnected() && events.contains("connect"));
    }

    /** A command goes through the RC to the aircraft and its reply comes back. */
    void commandReachesTheAircraftAndItsReplyComesBack() throws Exception {
        // Capacity 1: if a second answer with code 0 arrived, add would throw
        // IllegalStateException inside the callback.
        BlockingQueue<GduFrame> replies = new ArrayBlockingQueue<>(1);
        api.customCommunicate((code, frame) -> {
            // Only answers with code 0 are queued. A timeout or a lost link queues nothing, so
            // poll returns null after 5 seconds and reading reply.frame_content fails.
            if (code == 0)
                replies.add(frame);
        }, (byte) 0x7B, (byte) 2, (byte) 4, (byte) 2);
        GduFrame reply = replies.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{4, 2}, reply.frame_content);
        // Byte 4 of a frame is the cmd byte in FrameEncoder's order (head, length, serial, to,
        // cmd), so this shows the 0x7B command went out through the RC's uplink.
        assertTrue(rc.uplink().stream().anyMatch(f -> f.length > 4 && f[4] == 0x7B));
        assertEquals(ConnType.MGP03_RC_USB, GlobalVariable.connType);
    }

    static void battery(Activity activity, int plugged) {
        // With EXTRA_PLUGGED 0 the battery broadcast reports no power source. With
        // BATTERY_PLUGGED_USB it reports USB power, which unplugAndPlugAgain uses as the replug
        // signal.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Unplugged, the link closes; plugged again (the battery broadcast), it comes back. */
    void unplugAndPlugAgain(RcStandIn.Kind kind, String model) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Registering with this activity lets the battery broadcasts below reach the SDK.
        api.registerSomething(activity);
        rc.unplug();
        battery(activity, 0);
        // The link counts as closed only when isUsbConnected is false and RC_usb_hadConn has
        // dropped to 0; the aircraft link is then awaited separately.
        waitFor(() -> !api.isUsbConnected() && GlobalVariable.RC_usb_hadConn == 0);
        waitFor(() -> !api.isDroneConnected());
        rc = plugIn(kind, model);
        battery(activity, BatteryManager.BATTERY_PLUGGED_USB);
        waitFor(() -> api.isUsbConnected() && api.isDroneConnected());
        commandReachesTheAircraftAndItsReplyComesBack();
        api.unregisterSomethiong(activity);
    }
}
