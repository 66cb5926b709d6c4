package com.lib.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.stubs.AircraftStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pushes the aircraft stand-in's clip to an RTMP server on loopback: Debian's nginx with its
 * rtmp module, recording what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomRTMPSenderTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final int PORT = 19350;
    static Process nginx;
    static File records;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = folder.newFolder();
        records = new File(dir, "records");
        records.mkdirs();
        File conf = new File(dir, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\npid " + dir + "/nginx.pid;\nerror_log " + dir + "/error.log;\n"
                + "events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + PORT + "; application live { live on; record all; record_path "
                + records + "; record_unique off; } } }\n").getBytes(StandardCharsets.UTF_8));
        nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", conf.getPath(), "-e", dir + "/error.log")
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", PORT)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nginx did not start");
    }

    @AfterClass
    public static void stopServer() {
        if (nginx != null)
            nginx.destroy();
    }

    /** The clip's units, each with a four-byte start code. */
    static List<byte[]> units() throws Exception {
        byte[] clip = AircraftStandIn.clip();
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < clip.length; i++)
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
                starts.add(i + 3);
                i += 2;
            }
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 3 : clip.length;
            while (to > from && clip[to - 1] == 0)
                to--;
            byte[] unit = new byte[4 + to - from];
            unit[3] = 1;
            System.arraycopy(clip, from, unit, 4, to - from);
            units.add(unit);
        }
        return units;
    }

    static IRTMPSender.OnRTMPSenderListener listener(BlockingQueue<String> events) {
        return new IRTMPSender.OnRTMPSenderListener() {
            @Override
            public void onConnectSucceed() {
                events.add("connected");
            }

            @Override
            public void onConnectFailed() {
                events.add("failed");
            }

            @Override
            public void onSendError(int error) {
                events.add("send error");
            }

            @Override
            public void onDisconnect() {
                events.add("disconnected");
            }

            @Override
            public void onReConnect(boolean isSucceed) {
            }
        };
    }

    @Test
    public void clipPushedToTheServerIsRecordedThere() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(100);
        CustomRTMPSender sender = new CustomRTMPSender();
        sender.setOnRTMPSenderListener(listener(events));
        sender.connectRTMP("rtmp://127.0.0.1:" + PORT + "/live/drone");
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
        List<byte[]> units = units();
        sender.setSpsAndPps(Arrays.asList(units.get(0), units.get(1)));
        List<byte[]> frames = new ArrayList<>();
        for (byte[] unit : units) {
            int type = unit[4] & 0x1F;
            if (type == 5 || type == 1) {
                frames.add(unit);
                sender.sendVideoData(unit, unit.length);
                Thread.sleep(20);
            }
        }
        Thread.sleep(500);
        assertTrue(sender.getVideoSpeed() > 0);
        sender.close();
        sender.onDestroy();
        assertTrue(events.isEmpty());

        File flv = new File(records, "drone.flv");
        long end = System.currentTimeMillis() + 5000;
        while (flv.length() == 0 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        String recorded = new String(Files.readAllBytes(flv.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(recorded.startsWith("FLV"));
        for (byte[] frame : frames) {
            String payload = new String(frame, 4, frame.length - 4, StandardCharsets.ISO_8859_1);
            assertTrue("a frame of the clip is missing", recorded.contains(payload));
        }
    }

    @Test
    public void pushToAPortWhereNothingListensReportsTheFailure() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        CustomRTMPSender sender = new CustomRTMPSender();
        sender.setOnRTMPSenderListener(listener(events));
        sender.connectRTMP("rtmp://127.0.0.1:19359/live/none");
        assertEquals("failed", events.poll(10, TimeUnit.SECONDS));
        sender.onDestroy();
    }
}
