/*
 * Drives GduPlayView inside Robolectric against the connected aircraft that ConnectedTest
 * provides. It covers preview streaming into a registered AVC decoder, photos (single, delayed and
 * in series), recording on the aircraft and to a local file, and gimbal power commands. Before
 * each test a fresh view is laid out, and after it the view is destroyed and the decoders are
 * cleared. Every listener appends a short string to the shared events list. The view answers on
 * other threads, so the tests poll events, the decoded units and the aircraft's received frames
 * with waitFor. Several assertions check the order and exact wording of events, so the listener
 * strings must not change.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.evralix.api.listener.OnGetH264CallBack;
import com.evralix.api.listener.OnPreviewListener;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.api.listener.OnTakePictureListener;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.stubs.AircraftStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric supplies SurfaceTexture, MediaCodec, Looper and Toast as shadows, so the view runs
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GduPlayViewTest extends ConnectedTest {

    /**
     * Gives each test a new empty folder for pictures and videos, and removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listener threads write to this list and the test thread reads it, hence copy-on-write. JUnit
     * makes a new test instance for each method, so every test starts with it empty.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the units the registered decoder was fed, in arrival order.
     */
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    GduPlayView view;

    /**
     * Failure codes go into the string, so a test can match an exact outcome such as "preview
     * failed 21".
     */
    final OnPreviewListener previewListener = new OnPreviewListener() {
        @Override
        public void onStartPreviewSucceed() {
            events.add("preview started");
        }

        @Override
        public void onStartPreviewFailed(int code) {
            events.add("preview failed " + code);
        }

        @Override
        public void onStopPreviewSucceed() {
            events.add("preview stopped");
        }

        @Override
        public void onStopPreviewFailed(int code) {
            events.add("stop failed " + code);
        }
    };

    @Before
    public void layOutTheView() {
        // layOut is static so other tests can build a view with their own listener and list.
        view = layOut(previewListener, decoded);
    }

    /** A view on screen, set up as an app does, with the host's AVC decoder keeping each unit it is given. */
    public static GduPlayView layOut(OnPreviewListener previewListener, List<byte[]> decoded) {
        // Registers a video/avc decoder with 65536-byte input buffers and no output buffer size.
        // Its callback copies the remaining bytes of each queued input buffer into decoded.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 0, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
        }));
        // Follows an app's order: attach a texture, report it available at 1280x720, then init
        // with the listener. Starting a preview with no texture is checked separately and fails
        // with -100.
        GduPlayView view = new GduPlayView(RuntimeEnvironment.getApplication());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.onSurfaceTextureAvailable(texture, 1280, 720);
        view.init(previewListener);
        return view;
    }

    @After
    public void destroyView() {
        // Ends the view first, then removes the decoder that layOut registered.
        view.onDestroy();
        ShadowMediaCodec.clearCodecs();
    }

    /** The clip's units, each with its start code. */
    static List<byte[]> clipUnits() throws Exception {
        // Splits the clip at Annex B start codes, either 00 00 01 or 00 00 00 01. Each unit keeps
        // its start code and runs up to the next start code or to the end of the clip.
        byte[] clip = AircraftStandIn.clip();
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < clip.length; i++)
            if (clip[i] == 0 && clip[i + 1] == 0 && (clip[i + 2] == 1 || clip[i + 2] == 0 && clip[i + 3] == 1)) {
                starts.add(i);
                // Together with the loop's i++, this moves i three places. For 00 00 00 01 at i,
                // the next byte checked is the 01 at i+3, so the zeros inside a four-byte code are
                // not found a second time.
                i += 2;
            }
        // This end marker lets the last unit run to the end of the clip. Any bytes before the
        // first start code belong to no unit.
        starts.add(clip.length);
        List<byte[]> units = new ArrayList<>();
        for (int i = 0; i + 1 < starts.size(); i++)
            units.add(Arrays.copyOfRange(clip, starts.get(i), starts.get(i + 1)));
        return units;
    }

    @Test
    public void previewStreamsTheClipToTheDecoderInOrder() throws Exception {
        List<byte[]> got = new CopyOnWriteArrayList<>();
        List<byte[]> spsPps = new CopyOnWriteArrayList<>();
        view.setOnGetH264Cb(new OnGetH264CallBack() {
            @Override
            public void onGetH264(byte[] data, int size) {
                // Only the first size bytes count, so the copy keeps exactly the unit.
                got.add(Arrays.copyOf(data, size));
            }

            @Override
            public void onGetSpsPps(byte[] sps, byte[] pps) {
                spsPps.add(sps);
                spsPps.add(pps);
            }
        });
        view.startPreview();
        List<byte[]> units = clipUnits();
        // More units may arrive while the test waits. Only the first units.size() of them are
        // compared, one by one, with the clip.
        waitFor(() -> events.contains("preview started") && got.size() >= units.size());
        for (int i = 0; i < units.size(); i++)
            assertArrayEquals("unit " + i, units.get(i), got.get(i));
        // The view must report the clip's first two units as the SPS and PPS, in that order.
        assertArrayEquals(units.get(0), spsPps.get(0));
        assertArrayEquals(units.get(1), spsPps.get(1));
        assertTrue(decoded.size() >= units.size());
        // The fourth unit must reach the decoder unchanged, which shows the decoder gets the same
        // units as the callback.
        assertArrayEquals(units.get(3), decoded.get(3));
        assertEquals(0, view.getLostData());

        view.stopPreview();
        // Stopping must be confirmed to the listener and must also end the aircraft's streaming.
        waitFor(() -> events.contains("preview stopped") && !aircraft.streaming);
    }

    @Test
    public void previewWhileNotConnectedFails() throws Exception {
        // Replaces the connected api with a fresh instance that is inited but never connected,
        // then inits the view again after the swap.
        api.onDestroy();
        api = GduDroneApi.getInstance();
        api.init(RuntimeEnvironment.getApplication());
        view.init(previewListener);
        view.startPreview();
        // Checked without waitFor: startPreview reports code 21 on the calling thread, and that is
        // the only event.
        assertEquals(List.of("preview failed 21"), events);
        // the listener is optional
        view.init(null);
        // With a null listener, startPreview must complete without throwing.
        view.startPreview();
    }

    @Test
    public void previewBeforeTheTextureIsThereIsRefused() throws Exception {
        // This view never gets a SurfaceTexture. The -100 failure may arrive later, hence waitFor.
        GduPlayView bare = new GduPlayView(RuntimeEnvironment.getApplication());
        bare.init(previewListener);
        bare.startPreview();
        waitFor(() -> events.contains("preview failed -100"));
    }

    @Test
    public void photosAreNamedAndSaved() throws Exception {
        File pictures = folder.newFolder();
        view.setPicPath(pictures.getPath());
        view.setOnTakePictureListener(pictureListener());
        view.takePicture();
        waitFor(() -> events.size() == 1);
        String name = events.get(0);
        // The name must be GDU_, then eight digits, an underscore, six digits and .jpg. The
        // listener gives no name of its own.
        assertTrue(name, name.matches("GDU_\\d{8}_\\d{6}\\.jpg"));
        // The file may be written after the success callback, so the test waits for it to be
        // non-empty.
        waitFor(() -> new File(pictures, name).length() > 0);

        // The (2, 0) call leads to two more success callbacks, which brings events to 3.
        view.takePicture(2, 0);
        waitFor(() -> events.size() == 3);
        // continuous shooting stopped after its first photo: the stop reaches the aircraft
        view.takePicture(3, 1);
        waitFor(() -> events.size() == 4);
        view.stopPicture();
        // The stop arrives as a CMD_TAKE_PHOTO frame whose first content byte is -1 (0xFF).
        waitFor(() -> aircraft.received().stream().anyMatch(f -> f.frame_CMD == GduCommunication.CMD_TAKE_PHOTO && f.frame_content[0] == -1));

        // no SD card
        aircraft.sdCard = false;
        // The aircraft reports the card change, which shows up in GlobalVariable.insertSD. The
        // test waits for that before taking a photo, so the view already knows there is no card.
        waitFor(() -> !com.evralix.gdusocketmodel.GlobalVariable.insertSD);
        view.takePicture();
        waitFor(() -> events.contains("failed 519"));
        aircraft.sdCard = true;
        waitFor(() -> com.evralix.gdusocketmodel.GlobalVariable.insertSD);
        view.takePicture();
        // Events so far: three names, one from the (3, 1) series, "failed 519", and now a sixth
        // entry that must be a .jpg name.
        waitFor(() -> events.size() == 6);
        assertTrue(events.get(5), events.get(5).endsWith(".jpg"));
    }

    @Test
    public void aTakeThatFailsLeavesTheCameraFreeForTheNext() throws Exception {
        view.setPicPath(folder.newFolder().getPath());
        view.setOnTakePictureListener(pictureListener());
        view.setOnRecordListener(recordListener());
        // the camera is not readied: the photo is dropped once the wait times out
        aircraft.unanswered.add(GduCommunication.CMD_PRE_CAMERA);
        view.takePicture();
        waitFor(() -> aircraft.hasReceived(GduCommunication.CMD_PRE_CAMERA));
        // Lets the wait run out in real time, then idles the main looper so anything the view
        // posted gets delivered. The final count of three events shows this dropped photo reported
        // nothing.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        aircraft.unanswered.clear();
        // This time the camera is readied but the photo command gets no reply, which is reported
        // as code 4096.
        aircraft.unanswered.add(GduCommunication.CMD_TAKE_PHOTO);
        view.takePicture();
        waitFor(() -> events.contains("failed 4096"));
        aircraft.unanswered.clear();
        // the recording does not open
        aircraft.unanswered.add(GduCommunication.CMD_RECORD_VIDEO);
        view.takeVideo();
        waitFor(() -> events.contains("error 516"));
        aircraft.unanswered.clear();
        // With every command answered again, the photo succeeds. None of the earlier failures left
        // the camera busy.
        view.takePicture();
        waitFor(() -> events.size() == 3);
        assertTrue(events.get(2), events.get(2).endsWith(".jpg"));
    }

    @Test
    public void delayedPhotoIsTakenOnceItsDelayIsOver() throws Exception {
        view.setPicPath(folder.newFolder().getPath());
        view.setOnTakePictureListener(pictureListener());
        // The delay is counted on the main looper. After 999 ms of looper time, plus 300 ms of
        // real time for any send to happen, no photo command has gone out.
        view.takePicture(1);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idleFor(Duration.ofMillis(999));
        Thread.sleep(300);
        assertFalse(aircraft.hasReceived(GduCommunication.CMD_TAKE_PHOTO));
        // The last millisecond completes the delay, and the photo is sent.
        mainLooper.idleFor(Duration.ofMillis(1));
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0), events.get(0).endsWith(".jpg"));
        // Exactly one photo command went out: the delay neither sent the photo early nor sent it
        // twice.
        assertEquals(1, aircraft.received().stream().filter(f -> f.frame_CMD == GduCommunication.CMD_TAKE_PHOTO).count());
    }

    @Test
    public void recordingOnTheAircraftKeepsALocalCopy() throws Exception {
        File videos = folder.newFolder();
        view.setVideoFolderPath(videos.getPath());
        view.setOnRecordListener(recordListener());
        view.startPreview();
        waitFor(() -> events.contains("preview started"));
        view.takeVideo();
        // Waits for the first onRecording tick before letting the recording run a little over a
        // second.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("recording")));
        Thread.sleep(1200);
        view.stopVideo();
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("end")));
        // The start callback's name must match the GDU_ .mp4 pattern and must equal the name in
        // the last event. A non-empty file with that name must exist in the videos folder.
        String start = events.stream().filter(e -> e.startsWith("start ")).findFirst().get();
        String name = start.substring("start ".length());
        assertTrue(name, name.matches("GDU_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("end " + name, events.get(events.size() - 1));
        assertTrue(new File(videos, name).length() > 0);
    }

    @Test
    public void localCaptureSavesAPictureAndTheStream() throws Exception {
        File dir = folder.newFolder();
        // with no record listener set
        view.takeLocalVideo(dir.getPath(), "unheard.h264");
        view.stopVideo();
        view.setOnRecordListener(recordListener());
        view.setOnTakePictureListener(pictureListener());
        view.takeLocalPicture(new File(dir, "here.jpg").getPath());
        // Checked without waitFor: success is reported with the file's bare name before the file
        // is necessarily written.
        assertEquals("here.jpg", events.get(0));
        waitFor(() -> new File(dir, "here.jpg").length() > 0);
        // a bare name is saved in the working folder
        File bare = new File("bare-" + System.nanoTime() + ".jpg");
        try {
            view.takeLocalPicture(bare.getName());
            waitFor(() -> bare.length() > 0);
        } finally {
            bare.delete();
        }

        view.startPreview();
        waitFor(() -> events.contains("preview started"));
        view.takeLocalVideo(dir.getPath(), "local.h264");
        Thread.sleep(1500);
        view.stopVideo();
        // Indexes 3 and 4 follow "here.jpg", the bare picture's name and "preview started".
        assertEquals(List.of("start local.h264", "end local.h264"), events.subList(3, 5));
        byte[] copy = Files.readAllBytes(new File(dir, "local.h264").toPath());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] unit : clipUnits())
            all.write(unit);
        // the copy holds whole units of the clip
        assertTrue(copy.length > 1000);
        // ISO-8859-1 maps each byte to one char, so String.contains checks that the copy's first
        // 200 bytes appear, byte for byte, in the clip's units joined together.
        assertTrue(new String(all.toByteArray(), "ISO-8859-1").contains(new String(copy, 0, 200, "ISO-8859-1")));
    }

    @Test
    public void gimbalPowerCommandsAreSentAndConfirmed() throws Exception {
        view.openGimbal();
        // Each command's confirmation shows up as the latest toast's text.
        waitFor(() -> "开启成功".equals(ShadowToast.getTextOfLatestToast()));
        view.closeGimbalFPV();
        waitFor(() -> "关闭成功".equals(ShadowToast.getTextOfLatestToast()));
        view.openGimbalFPV();
        view.closeGimbal();
        // The four calls must produce exactly four gimbal power or FPV frames in total at the
        // aircraft.
        waitFor(() -> aircraft.received().stream().filter(f -> f.frame_CMD == GduCommunication.CMD_GIMBAL_POWER
                || f.frame_CMD == GduCommunication.CMD_GIMBAL_FPV).count() == 4);
    }

    /**
     * Logs a success as the bare name and a failure as "failed <code>". getPictureName returns
     * null, and the tests then expect names in the GDU_ pattern.
     */
    OnTakePictureListener pictureListener() {
        return new OnTakePictureListener() {
            @Override
            public void onTakePictureSucceed(String name) {
                events.add(name);
            }

            @Override
            public void onTakePictureFailed(int code) {
                events.add("failed " + code);
            }

            @Override
            public String getPictureName() {
                return null;
            }
        };
    }

    /**
     * Prefixes each record event ("start", "recording", "end", "error") so tests can pick events
     * out with startsWith.
     */
    OnRecordListener recordListener() {
        return new OnRecordListener() {
            @Override
            public void onRecordStart(String name) {
                events.add("start " + name);
            }

            @Override
            public void onRecording(short seconds) {
                events.add("recording " + seconds);
            }

            @Override
            public void onRecordEnd(String name) {
                events.add("end " + name);
            }

            @Override
            public void onRecordError(int code) {
                events.add("error " + code);
            }
        };
    }
}
