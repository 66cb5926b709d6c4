package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.api.listener.OnGduInfoListener;
import com.evralix.api.listener.OnLowBatteryReturnListener;
import com.evralix.drone.BatteryInfo_Z4B;
import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;
import com.evralix.drone.ImgVersion_Z4B;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.map.NoFlyZoneBean;
import com.evralix.stubs.AircraftStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GduInfoManagerTest extends ConnectedTest {

    /**
     * Collects from every listener type: objects on success, strings on failures and notices.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();

    @After
    public void destroyManager() {
        GduInfoManager.getInstance(api).onDestroy();
    }

    /**
     * onSetFailed carries no code, so every failure is recorded as the plain string "failed".
     */
    GduSettingManager.OnSettingListener settingListener = new GduSettingManager.OnSettingListener() {
        @Override
        public void onSetSucceed(Object data) {
            results.add(data);
        }

        @Override
        public void onSetFailed() {
            results.add("failed");
        }
    };

    @Test
    public void listenerGetsTheHeightAndPositionTheAircraftFliesTo() throws Exception {
        GduInfoManager info = GduInfoManager.getInstance(api);
        info.setGduInfoListener(new OnGduInfoListener() {
            @Override
            public void onInfoUpdate(DroneInfo droneInfo) {
                results.add(droneInfo);
            }

            @Override
            public void onExceptionUpdate(DroneException droneException) {
                results.add(droneException);
            }
        });
        aircraft.latitude = 30.25;
        aircraft.longitude = 120.125;
        aircraft.flyState = AircraftStandIn.FLY_STATE_FLYING;
        aircraft.height = 250;
        waitFor(() -> info.getDroneInfo() != null && info.getDroneInfo().getHeight() == 25f);
        DroneInfo droneInfo = info.getDroneInfo();
        assertEquals(30.25, droneInfo.getLatitude(), 1e-6);
        assertEquals(120.125, droneInfo.getLongitude(), 1e-6);
        assertEquals(AircraftStandIn.FLY_STATE_FLYING, droneInfo.getFlyState());
        // onExceptionUpdate must have fired at least once alongside the info updates.
        assertTrue(results.stream().anyMatch(o -> o instanceof DroneException));
    }

    @Test
    public void lowBatteryNoticeReachesTheListenerOnlyInFlight() throws Exception {
        GduInfoManager info = GduInfoManager.getInstance(api);
        info.setOnLowBatteryReturnListener(new OnLowBatteryReturnListener() {
            @Override
            public void onSmartBack(int count) {
                results.add("smart back " + count);
            }

            @Override
            public void onReciprocal(int count) {
                results.add("reciprocal " + count);
            }
        });
        // landed: the notice is dropped
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_LANDED);
        // A 0x5b frame while landed is expected to be dropped; the 300 ms sleep lets it arrive
        // before flight starts, so a late delivery would show as an extra result.
        aircraft.sendCycle((byte) 0x5b, (byte) 9, (byte) 1);
        Thread.sleep(300);
        aircraft.flyState = AircraftStandIn.FLY_STATE_FLYING;
        waitFor(() -> GlobalVariable.droneFlyState == AircraftStandIn.FLY_STATE_FLYING);
        // In flight, a second byte of 1 gives onSmartBack and 0 or none gives onReciprocal, each
        // with the first byte as count: 5,1 gives smart back 5, 3,0 reciprocal 3, 2 reciprocal 2.
        aircraft.sendCycle((byte) 0x5b, (byte) 5, (byte) 1);
        aircraft.sendCycle((byte) 0x5b, (byte) 3, (byte) 0);
        aircraft.sendCycle((byte) 0x5b, (byte) 2);
        waitFor(() -> results.size() == 3);
        // Exact list equality also proves the landed notice added nothing.
        assertEquals(List.of("smart back 5", "reciprocal 3", "reciprocal 2"), results);
    }

    @Test
    public void z4bQueriesDecodeTheAircraftsReplies() throws Exception {
        GduInfoManager info = GduInfoManager.getInstance(api);
        info.getImgVersion_Z4B(settingListener);
        info.getBatteryInfo_Z4b(settingListener);
        // The two replies may arrive in either order, so each is found by its type.
        waitFor(() -> results.size() == 2);
        ImgVersion_Z4B version = (ImgVersion_Z4B) results.stream().filter(o -> o instanceof ImgVersion_Z4B).findFirst().get();
        assertEquals("01020304", version.getBaseBandVersion());
        assertEquals("00020010", version.getFirmwareVersion());
        assertEquals("00000007", version.getMcu2_version());
        BatteryInfo_Z4B battery = (BatteryInfo_Z4B) results.stream().filter(o -> o instanceof BatteryInfo_Z4B).findFirst().get();
        assertEquals(-5, battery.getTemp());
        assertEquals(25200, battery.getTotalVoltage());
        assertEquals(4200, battery.getBatteris_six());
        assertEquals(1500, battery.getCurrentElectricity());

        aircraft.stop();
        info.getImgVersion_Z4B(settingListener);
        waitFor(() -> results.size() == 3);
        assertEquals("failed", results.get(2));
    }

    @Test
    public void noFlyZonesNearThePointAreFound() throws Exception {
        // The # line is a header and yields no zone; each other line gives name, latitude,
        // longitude and radius.
        String zones = "# name,latitude,longitude,radius\n"
                + "airport,22.6000,113.9000,8000\n"
                + "stadium,22.5500,113.9500,500\n"
                + "far away,39.5098,116.4105,8000\n";
        // results::addAll takes the returned zones as one collection, so a size of 2 means one
        // complete answer.
        GduInfoManager.getInstance(api).getNearbyNofly(22.5431, 113.9425,
                new ByteArrayInputStream(zones.getBytes(StandardCharsets.UTF_8)), results::addAll);
        waitFor(() -> results.size() == 2);
        // Near 22.5431, 113.9425 the airport and the stadium come back in file order; the zone at
        // 39.5098, 116.4105, about 1,900 km north, does not.
        assertEquals(List.of("airport", "stadium"),
                results.stream().map(o -> ((NoFlyZoneBean) o).getName()).collect(Collectors.toList()));
    }
}
