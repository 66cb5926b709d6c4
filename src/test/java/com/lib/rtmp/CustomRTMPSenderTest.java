package com.lib.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.api.ConnectedTest;
import com.evralix.api.GduPlayView;
import com.evralix.api.GduPlayViewTest;
import com.evralix.api.listener.OnGetH264CallBack;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Pushes the preview of the aircraft stand-in's clip to an RTMP server on loopback: Debian's
 * nginx with its rtmp module, recording what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomRTMPSenderTest extends ConnectedTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final int PORT = 19350;
    static Process nginx;
    static File records, dir;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = folder.newFolder();
        records = new File(dir, "records");
        records.mkdirs();
        File conf = new File(dir, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\npid " + dir + "/nginx.pid;\nerror_log " + dir + "/error.log;\n"
                + "events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + PORT + "; application live { live on; record all; record_path "
                + records + "; record_unique off; } } }\n").getBytes(StandardCharsets.UTF_8));
        launch();
    }

    static void launch() throws Exception {
        nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", dir + "/nginx.conf", "-e", dir + "/error.log")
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

    /**
     * Whether the FLV holds a key frame's video tag (0x17, an AVC unit) whose unit is an IDR slice:
     * the packing's 4-byte start code at body bytes 9-12, then the unit's type 5.
     */
    static boolean holdsAVideoKeyFrame(byte[] flv) {
        for (int at = 13; at + 24 < flv.length; ) {
            int size = (flv[at + 1] & 0xFF) << 16 | (flv[at + 2] & 0xFF) << 8 | flv[at + 3] & 0xFF;
            int body = at + 11;
            if (flv[at] == 9 && flv[body] == 0x17 && flv[body + 1] == 1 && flv[body + 12] == 1
                    && (flv[body + 13] & 0x1F) == 5)
                return true;
            at = body + size + 4;
        }
        return false;
    }

    /** The app's live push to the stream: the preview's parameter sets and units go to the sender as they come. */
    static GduPlayView pushThePreview(CustomRTMPSender sender, BlockingQueue<String> events, String stream) throws Exception {
        sender.setOnRTMPSenderListener(listener(events));
        GduPlayView view = GduPlayViewTest.layOut(null, new CopyOnWriteArrayList<>());
        view.setOnGetH264Cb(new OnGetH264CallBack() {
            @Override
            public void onGetH264(byte[] data, int size) {
                sender.sendVideoData(data, size);
            }

            @Override
            public void onGetSpsPps(byte[] sps, byte[] pps) {
                sender.setSpsAndPps(Arrays.asList(sps, pps));
            }
        });
        view.startPreview();
        waitFor(() -> sender.mSpsPpsList != null);
        sender.connectRTMP("rtmp://127.0.0.1:" + PORT + "/live/" + stream);
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
        return view;
    }

    @Test
    public void previewPushedToTheServerIsRecordedThere() throws Exception {
        BlockingQueue<String> senderEvents = new ArrayBlockingQueue<>(100);
        CustomRTMPSender sender = new CustomRTMPSender();
        GduPlayView view = pushThePreview(sender, senderEvents, "drone");
        Thread.sleep(1000);
        assertTrue(sender.getVideoSpeed() > 0);
        sender.close();
        sender.onDestroy();
        view.onDestroy();
        assertTrue(senderEvents.isEmpty());

        File flv = new File(records, "drone.flv");
        waitFor(() -> {
            try {
                return holdsAVideoKeyFrame(Files.readAllBytes(flv.toPath()));
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void afterTheServerWasGoneTooLongTheUserCanReconnect() throws Exception {
        BlockingQueue<String> senderEvents = new ArrayBlockingQueue<>(100);
        CustomRTMPSender sender = new CustomRTMPSender();
        GduPlayView view = pushThePreview(sender, senderEvents, "again");
        // the app stops listening; the server goes away until the automatic retries give up
        sender.removeOnRTMPSenderListener();
        nginx.destroy();
        nginx.waitFor();
        for (long end = System.currentTimeMillis() + 20000; sender.isCanReconnect && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        assertFalse(sender.isCanReconnect);
        launch();
        sender.connectByUser();
        waitFor(() -> sender.isConnected);
        sender.close();
        sender.onDestroy();
        view.onDestroy();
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
