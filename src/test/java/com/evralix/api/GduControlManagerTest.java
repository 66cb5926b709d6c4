package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.api.listener.OnRecordListener;
import com.evralix.drone.CameraMode;
import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.AircraftStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GduControlManagerTest extends ConnectedTest {

    /**
     * CopyOnWriteArrayList lets the test thread read while SDK callbacks add from other threads.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Records a success as its result object and a failure as "failed <code>", so both outcomes
     * count toward results.size().
     */
    GduControlManager.OnControlListener<Object> listener = new GduControlManager.OnControlListener<Object>() {
        @Override
        public void onControlSucceed(Object o) {
            results.add(o);
        }

        @Override
        public void onControlFailed(int errorCode) {
            results.add("failed " + errorCode);
        }
    };

    @Test
    public void takeOffThenLandChangesTheReportedFlightState() throws Exception {
        GduControlManager control = new GduControlManager();
        control.oneKeyFly();
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_FLYING && !GlobalVariable.planeHadLock);
        assertEquals(1000, GlobalVariable.height_drone);
        // Return home sets backState to 1 and cancelling sets it back to 0; each waitFor makes
        // sure the state changed before the next command.
        control.oneKeyBack();
        waitFor(() -> GlobalVariable.backState == 1);
        control.cancelBack();
        waitFor(() -> GlobalVariable.backState == 0);
        control.oneKeyLand();
        // Landing must bring the reported height back to 0 as well as the fly state.
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_LANDED && GlobalVariable.height_drone == 0);
        control.oneKeyFly();
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_FLYING);
        control.oneKeyLock();
        waitFor(() -> GlobalVariable.planeHadLock);
    }

    @Test
    public void gimbalCommandsReachTheAircraftAndAreAcknowledged() throws Exception {
        GduControlManager control = new GduControlManager();
        control.setGimbalPitchAngle(-45, listener);
        waitFor(() -> results.size() == 1);
        // Index 0 is the pitch reply because waitFor held until exactly one result had arrived.
        assertEquals((byte) 0, results.get(0));
        assertEquals(-45, aircraft.gimbalPitch);
        control.backHolderToCenter(listener);
        control.calibrationRcHolderControler(listener);
        waitFor(() -> results.size() == 3);
        control.riseHolder((byte) 20);
        control.downHolder((byte) 20);
        control.fixedHolder();
        waitFor(() -> aircraft.received().stream().filter(f -> f.frame_CMD == GduCommunication.CMD_CHANGE_HOLDER).count() == 3);
        List<GduFrame> moves = aircraft.received().stream().filter(f -> f.frame_CMD == GduCommunication.CMD_CHANGE_HOLDER).toList();
        // Frames are in send order: rise 20 gives first byte 20, down 20 gives -20, fixed gives
        // 0x80; the second byte is 0x80 in all three.
        assertArrayEquals(new byte[]{20, (byte) 0x80}, moves.get(0).frame_content);
        assertArrayEquals(new byte[]{-20, (byte) 0x80}, moves.get(1).frame_content);
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0x80}, moves.get(2).frame_content);

        // no answer: the time-out's code
        aircraft.stop();
        control.setGimbalPitchAngle(10, listener);
        waitFor(() -> results.size() == 4);
        assertEquals("failed -1", results.get(3));
    }

    @Test
    public void videoStartsRecordsAndEndsThenASecondTakeIsAccepted() throws Exception {
        GduControlManager control = new GduControlManager();
        List<String> record = new CopyOnWriteArrayList<>();
        control.setOnRecordListener(recordListener(record));
        control.takeVideo();
        waitFor(() -> record.containsAll(List.of("start", "recording")));
        control.stopVideo();
        waitFor(() -> record.contains("end"));
        // onRecording adds "recording" at most once, so the list runs start, recording, end and
        // "end" sits at index 2.
        assertEquals("end", record.get(2));
        control.takeVideo();
        // The second take adds only "start", since "recording" is already present, so a size of 4
        // marks it.
        waitFor(() -> record.size() == 4);
        assertEquals("start", record.get(3));

        // the states the video callback decodes
        aircraft.sendCycle(AircraftStandIn.CMD_VIDEO_STATE, AircraftStandIn.cameraState((byte) 9, (short) 0));
        // Each state byte is expected to map to an error code: 9 to 519, 2 to 517 followed by an
        // end, 77 to 4097.
        waitFor(() -> record.contains("error 519"));
        aircraft.sendCycle(AircraftStandIn.CMD_VIDEO_STATE, AircraftStandIn.cameraState((byte) 2, (short) 0));
        waitFor(() -> record.contains("error 517") && record.get(record.size() - 1).equals("end"));
        aircraft.sendCycle(AircraftStandIn.CMD_VIDEO_STATE, AircraftStandIn.cameraState((byte) 77, (short) 0));
        waitFor(() -> record.contains("error 4097"));
    }

    @Test
    public void aFailedCameraStepIsReportedAndTheNextTakeGoesOn() throws Exception {
        GduControlManager control = new GduControlManager();
        List<String> record = new CopyOnWriteArrayList<>();
        control.setOnRecordListener(recordListener(record));
        // the camera is not readied: the photo fails
        aircraft.unanswered.add(GduCommunication.CMD_PRE_CAMERA);
        control.takePicture(listener);
        waitFor(() -> results.contains("failed 515"));
        // Cleared after each case so the next command is answered again.
        aircraft.unanswered.clear();
        // the recording does not open
        aircraft.unanswered.add(GduCommunication.CMD_RECORD_VIDEO);
        control.takeVideo();
        // A video failure goes to the record listener, not to results, so results still holds one
        // entry.
        waitFor(() -> record.contains("error 516"));
        aircraft.unanswered.clear();
        control.takePicture(listener);
        waitFor(() -> results.size() == 2 && aircraft.hasReceived(GduCommunication.CMD_TAKE_PHOTO));
        assertEquals((byte) 0, results.get(1));
    }

    /**
     * Turns record callbacks into strings; onRecording adds "recording" only the first time so
     * list positions stay fixed.
     */
    OnRecordListener recordListener(List<String> record) {
        return new OnRecordListener() {
            @Override
            public void onRecordStart(String name) {
                record.add("start");
            }

            @Override
            public void onRecording(short seconds) {
                if (!record.contains("recording"))
                    record.add("recording");
            }

            @Override
            public void onRecordEnd(String name) {
                record.add("end");
            }

            @Override
            public void onRecordError(int code) {
                record.add("error " + code);
            }
        };
    }

    @Test
    public void cameraModePhotoAndObstacleSwitchAreAnswered() throws Exception {
        GduControlManager control = new GduControlManager();
        // The three requests share one listener; the order of replies isn't checked, only that one
        // of them was true.
        control.setCameraMode(CameraMode.VIDEO, listener);
        control.toggleObstacleALG(true, SwitchType.OBSTACLE_FRONT, listener);
        control.takePicture(listener);
        waitFor(() -> results.size() == 3);
        assertTrue(results.contains(true));
        // CameraMode.VIDEO travels as content byte 1 in the CMD_CAMERA_MODEL frame.
        assertArrayEquals(new byte[]{1}, aircraft.received().stream()
                .filter(f -> f.frame_CMD == GduCommunication.CMD_CAMERA_MODEL).findFirst().get().frame_content);
        assertTrue(aircraft.hasReceived(GduCommunication.CMD_TAKE_PHOTO));
    }
}
