/*
 * Runs one scripted session of the SDK against an AircraftStandIn on the loopback address. It
 * prints each step's outcome instead of asserting: Wi-Fi connect, serial, telemetry, one-key
 * take-off, gimbal pitch, photo, one-key landing and shutdown. Telemetry arrives through the info
 * listener, and each print reads the latest value from lastInfo after a fixed sleep. Results of
 * control calls with listeners come through the main looper, so idle pumps it after those calls.
 * The aircraft is stopped in finally, even if a step throws.
 */
package com.evralix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evralix.api.GduControlManager;
import com.evralix.api.GduDroneApi;
import com.evralix.api.GduInfoManager;
import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.api.listener.OnGduInfoListener;
import com.evralix.config.GduConfig;
import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.AircraftStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK used as an app uses it, against the aircraft stand-in on loopback, with Robolectric as
 * the Android host. Each step prints what came back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Written on the listener's thread and read by the test thread, hence volatile.
     */
    private volatile DroneInfo lastInfo;

    @Test
    public void flyOnce() throws Exception {
        // Set before anything else, so the connection goes to the aircraft created next on
        // loopback at GlobalVariable.UDP_DRONE_PORT.
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        AircraftStandIn aircraft = new AircraftStandIn(GlobalVariable.UDP_DRONE_PORT, "EXAMPLE-AIRCRAFT-01");
        try {
            GduDroneApi api = GduDroneApi.getInstance();
            api.init(RuntimeEnvironment.getApplication());
            print("init", "SDK " + api.getVersion());

            CountDownLatch connected = new CountDownLatch(1);
            api.setOnDroneConnectListener(new OnDroneConnectListener() {
                @Override
                public void onConnectSucc() {
                    connected.countDown();
                }

                @Override
                public void onDisConnect() {
                    System.out.println("[link] disconnected");
                }

                @Override
                public void onConnectMore() {
                }
            });
            api.connectWifi();
            // Waits up to five seconds for onConnectSucc. If no link comes, the run goes on and
            // prints FAILED instead of stopping.
            print("connectWifi", connected.await(5, TimeUnit.SECONDS) ? "connected" : "FAILED: no link");
            Thread.sleep(300);
            print("serial", api.getUniqueCode());

            GduInfoManager info = GduInfoManager.getInstance(api);
            info.setGduInfoListener(new OnGduInfoListener() {
                @Override
                public void onInfoUpdate(DroneInfo droneInfo) {
                    lastInfo = droneInfo;
                }

                @Override
                public void onExceptionUpdate(DroneException droneException) {
                }
            });
            // Gives telemetry time to arrive. describe prints a failure line if none has arrived
            // yet.
            Thread.sleep(500);
            print("telemetry", describe(lastInfo));

            GduControlManager control = new GduControlManager();
            control.oneKeyFly();
            Thread.sleep(600);
            print("oneKeyFly", describe(lastInfo));

            control.setGimbalPitchAngle(-30, listener("gimbal pitch -30"));
            idle(500);
            control.takePicture(listener("photo"));
            idle(800);

            control.oneKeyLand();
            Thread.sleep(600);
            print("oneKeyLand", describe(lastInfo));

            info.onDestroy();
            api.onDestroy();
            // After both onDestroy calls, the api must report no connection.
            print("onDestroy", api.isDroneConnected() ? "FAILED: still connected" : "stopped");
        } finally {
            aircraft.stop();
        }
    }

    /**
     * Prints the step's label with the result object or the error code.
     */
    private static GduControlManager.OnControlListener<Object> listener(String step) {
        return new GduControlManager.OnControlListener<Object>() {
            @Override
            public void onControlSucceed(Object o) {
                print(step, "done (" + o + ")");
            }

            @Override
            public void onControlFailed(int errorCode) {
                print(step, "FAILED: " + errorCode);
            }
        };
    }

    private static String describe(DroneInfo info) {
        // Null means no info update arrived before this print.
        if (info == null)
            return "FAILED: no telemetry";
        return String.format("lat %.5f lon %.5f height %.1f m state %d locked %b", info.getLatitude(),
                info.getLongitude(), info.getHeight(), info.getFlyState(), info.isPlaneHadLock());
    }

    /** Lets the main looper deliver what the SDK posted to it. */
    private static void idle(long ms) throws InterruptedException {
        // Pumps the main looper about every 20 ms until ms milliseconds of wall time have passed.
        // Messages posted during the wait are delivered too, not just those already queued.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(String step, String result) {
        System.out.println("[" + step + "] " + result);
    }
}
