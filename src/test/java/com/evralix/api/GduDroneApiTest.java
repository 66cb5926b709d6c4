package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GduFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GduDroneApiTest extends ConnectedTest {

    /**
     * A fresh folder for each test that JUnit deletes afterwards, used as the SDK save path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void connectsOverWifiAndReadsTheSerial() throws Exception {
        assertTrue(api.isDroneConnected());
        // the phone's time and the serial request went to the aircraft on connect
        waitFor(() -> aircraft.hasReceived(GduCommunication.CMD_SYN_TIME)
                && aircraft.hasReceived(GduCommunication.CMD_GET_UNIQUE) && "SN-STANDIN-0000042".equals(api.getUniqueCode()));
        assertEquals("V1.1.7", api.getVersion());
    }

    @Test
    public void reportsDisconnectWhenTheAircraftGoesQuiet() throws Exception {
        aircraft.stop();
        assertEquals("disconnect", events.poll(6, TimeUnit.SECONDS));
        assertFalse(api.isDroneConnected());
    }

    @Test
    public void customCommandGetsTheAircraftsReply() throws Exception {
        BlockingQueue<GduFrame> replies = new ArrayBlockingQueue<>(1);
        // Only code 0 replies are queued; a failure leaves the queue empty, so poll returns null
        // and the next line throws.
        api.customCommunicate((code, frame) -> {
            if (code == 0)
                replies.add(frame);
        }, (byte) 0x7A, (byte) 2, (byte) 9, (byte) 8);
        GduFrame reply = replies.poll(3, TimeUnit.SECONDS);
        // The reply must carry command 0x7A and content {9, 8}, the bytes passed after the 2.
        assertEquals(0x7A, reply.frame_CMD);
        assertArrayEquals(new byte[]{9, 8}, reply.frame_content);
    }

    @Test
    public void cycleCallbackRunsUntilRemoved() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        // An array so the lambda can change the count.
        int[] calls = new int[1];
        api.addCycleACKCB((byte) 0x70, (code, frame) -> {
            calls[0]++;
            first.countDown();
        });
        aircraft.sendCycle((byte) 0x70, (byte) 1);
        assertTrue(first.await(3, TimeUnit.SECONDS));
        api.removeCycleACKCB((byte) 0x70);
        // After removal a second cycle frame must not reach the callback; the 300 ms sleep gives
        // it time to arrive before the count is checked.
        aircraft.sendCycle((byte) 0x70, (byte) 2);
        Thread.sleep(300);
        assertEquals(1, calls[0]);
    }

    @Test
    public void destroyThenInitConnectsAgain() throws Exception {
        api.onDestroy();
        // After onDestroy, getInstance must report no link before reconnecting.
        assertFalse(GduDroneApi.getInstance().isDroneConnected());
        api = startAndConnect();
        assertTrue(api.isDroneConnected());
    }

    @Test
    public void initWithoutAContextStillLinksOverWifi() throws Exception {
        api.onDestroy();
        api = GduDroneApi.getInstance();
        api.init();
        api.setOnDroneConnectListener(recordingListener(events));
        api.connectWifi();
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theUsbReceiverRegistersAgainAfterItWasUnregistered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.registerSomething(activity);
        // A second unregister must not throw, and registering again must put a GduUsbReceiver back
        // among the application's receivers.
        api.unregisterSomethiong(activity);
        api.unregisterSomethiong(activity);
        api.registerSomething(activity);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof GduUsbReceiver));
        api.unregisterSomethiong(activity);
    }

    @Test
    public void localLogIsWrittenUnderTheSavePathOnlyWhenSwitchedOn() throws Exception {
        File dir = folder.newFolder();
        api.setSDKSavePath(dir.getPath() + File.separator);
        api.releaseResource();
        File log = new File(dir, "log/sdk_log.txt");
        // With logging off, connectUSB2 leaves no file; switched on, the same call appends a line
        // naming connectUSB2.
        api.connectUSB2();
        assertFalse(log.exists());
        api.isRecordLog2SD(true);
        api.connectUSB2();
        // Switched off again before reading so no more lines are written while the file is
        // checked.
        api.isRecordLog2SD(false);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("connectUSB2"));
        // onPause and onResume are only required to run without throwing.
        api.onPause();
        api.onResume();
    }
}
