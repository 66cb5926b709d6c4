package com.evralix.remotecontrol;

import static com.evralix.api.ConnectedTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evralix.api.RoutePlanning.EnumRoutePlanningErrStatus;
import com.evralix.api.RoutePlanning.EnumRoutePlanningOrder;
import com.evralix.api.RoutePlanning.EnumRoutePlanningRunningStatus;
import com.evralix.api.RoutePlanning.EnumRoutePlanningTaskStatus;
import com.evralix.api.RoutePlanning.OnRoutePlanListener;
import com.evralix.api.RoutePlanning.RoutePlanBean;
import com.evralix.api.RoutePlanning.RoutePlanManager;
import com.evralix.api.RoutePlanning.RoutePlanPoint;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.stubs.RcStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Routes: planned, uploaded through the Saga RC, read back and run. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanTest extends RcLinkTest {

    /**
     * Each test gets its own save directory, so a route file saved by an earlier test cannot be
     * read back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File saveDir;
    RoutePlanManager routes;
    /**
     * Volatile, because createRoutePlanSuccess sets it on an SDK thread and the test thread reads
     * it after waitFor returns.
     */
    volatile String taskNum;

    @Before
    public void connectThroughTheRc() throws Exception {
        connectThrough(RcStandIn.Kind.SAGA, RCUSBType.RC_SAGA.getModelStr());
        saveDir = folder.newFolder();
        // The test later reads the saved route from this directory's RoutePlan folder as
        // taskNum.xml.
        api.setSDKSavePath(saveDir.getPath() + File.separator);
        routes = api.getRoutePlanManager();
        routes.setOnRoutePlanListener(new OnRoutePlanListener() {
            @Override
            public void beginCreateRoutePlan() {
                events.add("begin create");
            }

            @Override
            public void createRoutePlanSuccess(boolean isSuccess, String num) {
                taskNum = num;
                events.add("created " + isSuccess);
            }

            @Override
            public void beginSendRoutePlan2Drone() {
                events.add("begin send");
            }

            @Override
            public void sendRoutePlane2DroneSuccess(boolean isSuccess) {
                events.add("sent " + isSuccess);
            }

            @Override
            public void progressOfSendRoutePlanning2Drone(float progress) {
            }

            @Override
            public void onRoutePlanningRunningStatus(EnumRoutePlanningRunningStatus status, short currentNum, EnumRoutePlanningTaskStatus taskStatus) {
                // Recorded as status, point number and task status separated by spaces, for
                // example "RUNNING 1 TASK_NONE".
                events.add(status + " " + currentNum + " " + taskStatus);
            }

            @Override
            public void OnRoutePlanningExit(EnumRoutePlanningErrStatus errStatus) {
                events.add("exit " + errStatus);
            }

            @Override
            public void onMsgLog(String msg) {
            }
        });
    }

    static List<RoutePlanPoint> threePoints() {
        // The three points step 0.001 degrees in both latitude and longitude, so the last one is
        // at 22.542, 113.942. Heights are 15, 60 and 60, and speeds are 5, 12 and 5.
        List<RoutePlanPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RoutePlanPoint point = new RoutePlanPoint();
            point.latitude = 22.54 + i * 0.001;
            point.longitude = 113.94 + i * 0.001;
            point.height = i == 0 ? 15 : 60;
            point.speed = i == 1 ? 12 : 5;
            points.add(point);
        }
        return points;
    }

    @Test
    public void threePointRouteUploadsReadsBackAndRuns() throws Exception {
        routes.updateSeniorPlanning2Drone(threePoints());
        // "sent true" ends a good upload. The earlier events are then checked with containsAll,
        // which ignores their order.
        waitFor(() -> events.contains("sent true"));
        assertTrue(events.containsAll(List.of("begin create", "created true", "begin send")));

        // the aircraft holds the gzip whose MD5 the descriptor named: it unpacks to the saved XML
        byte[] xml = Files.readAllBytes(new File(saveDir, "RoutePlan/" + taskNum + ".xml").toPath());
        // uploadedFile holds the bytes the aircraft received. Gunzipped, they must equal the XML
        // saved under the task number.
        assertNotNull(aircraft.uploadedFile);
        assertEquals(new String(xml, "UTF-8"),
                new String(new GZIPInputStream(new ByteArrayInputStream(aircraft.uploadedFile)).readAllBytes(), "UTF-8"));

        RoutePlanBean saved = routes.getPlanBeanFromXML();
        // The plan read back from XML is named by the task number and has one placemark for each
        // of the three points.
        assertEquals(taskNum, saved.getProject().getProjectName());
        List<RoutePlanBean.PlacemarkBean> placemarks = saved.getWayPoint().getWaypointsBean().getPlacemark();
        assertEquals(3, placemarks.size());

        List<String> answers = new ArrayList<>();
        routes.sendTaskStartCmd(EnumRoutePlanningOrder.START, (ok, type) -> answers.add("start " + ok));
        // Waits for both the running status and the command's own answer, since these arrive by
        // different paths.
        waitFor(() -> events.contains("RUNNING 1 TASK_NONE") && answers.contains("start true"));
        routes.sendTaskStartCmd(EnumRoutePlanningOrder.STOP, (ok, type) -> answers.add("stop " + ok));
        waitFor(() -> events.contains("exit RoutePlanningPerform") && answers.contains("stop true"));
        // Stopping gives both the exit event and an EXITBYUSER status for point 1.
        assertTrue(events.contains("EXITBYUSER 1 TASK_NONE"));
    }

    @Test
    public void aRouteUploadsWithNoListenerSet() throws Exception {
        // With no listener nothing is added to events, so the wait is on the file reaching the
        // aircraft instead.
        routes.setOnRoutePlanListener(null);
        routes.updateSeniorPlanning2Drone(threePoints());
        waitFor(() -> aircraft.uploadedFile != null);
    }

    @Test
    public void refusedDescriptorAndIncompletePlanEndTheUpload() throws Exception {
        aircraft.jsonAck = 5;
        routes.updateSeniorPlanning2Drone(threePoints());
        waitFor(() -> events.contains("sent false") && events.contains("exit sendRoutePlanning2DroneFail"));

        // a plan whose point has no action list is refused before anything is written
        RoutePlanBean plan = new RoutePlanBean();
        List<RoutePlanBean.PlacemarkBean> placemarks = new ArrayList<>();
        // A single placemark with no action list set on it.
        placemarks.add(new RoutePlanBean.PlacemarkBean(1, "113.94", "22.54", "30", 0, 5, 0));
        plan.getWayPoint().getWaypointsBean().setPlacemark(placemarks);
        // Cleared so the assertion below sees only this second upload's events, in their exact
        // order.
        events.clear();
        routes.updateSeniorPlanning2Drone(plan);
        // No "begin send" appears: the plan is refused at creation and the upload stops there.
        assertEquals(List.of("begin create", "created false", "exit createRoutePlanningFail"), events);
    }
}
