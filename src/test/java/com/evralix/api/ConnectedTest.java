package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.config.GduConfig;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.AircraftStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The SDK started as an app starts it, linked over WiFi to the aircraft stand-in on loopback.
 */
public abstract class ConnectedTest {

    AircraftStandIn aircraft;
    GduDroneApi api;
    /**
     * Holds at most 20 events; add throws IllegalStateException once it is full.
     */
    final BlockingQueue<String> events = new ArrayBlockingQueue<>(20);

    @Before
    public void connect() throws Exception {
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        aircraft = new AircraftStandIn(GlobalVariable.UDP_DRONE_PORT, "SN-STANDIN-0000042");
        api = startAndConnect();
        // the first telemetry replaces what an earlier test left in the globals
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_LANDED && GlobalVariable.planeHadLock
                && GlobalVariable.insertSD);
    }

    @After
    public void destroy() {
        // api stays null when connecting failed, so only a started SDK is destroyed.
        if (api != null)
            api.onDestroy();
        aircraft.stop();
    }

    GduDroneApi startAndConnect() throws InterruptedException {
        GduDroneApi api = GduDroneApi.getInstance();
        api.init(RuntimeEnvironment.getApplication());
        api.setOnDroneConnectListener(recordingListener(events));
        api.connectWifi();
        // poll returns null after five seconds without an event, which fails this check.
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));
        return api;
    }

    /** A connect listener that notes "connect" and "disconnect". */
    public static OnDroneConnectListener recordingListener(Collection<String> events) {
        return new OnDroneConnectListener() {
            @Override
            public void onConnectSucc() {
                events.add("connect");
            }

            @Override
            public void onDisConnect() {
                events.add("disconnect");
            }

            @Override
            public void onConnectMore() {
            }
        };
    }

    /** Runs the main looper until the condition holds, at most eight seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the main-thread tasks queued so far; without it, callbacks posted to the
            // main thread wouldn't run while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more so a condition still false after eight seconds fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
