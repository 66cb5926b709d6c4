package com.evralix.remotecontrol;

import com.evralix.remotecontrol.usb.o2_plus.AccessoryEngine;
import com.evralix.stubs.RcStandIn;

import static com.evralix.api.ConnectedTest.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class O2PlusRcTest extends RcLinkTest {

    @Test
    public void rcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        connectThrough(RcStandIn.Kind.O2PLUS, "O2RC");
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.O2PLUS, "O2RC");
        // the app closed and opened again, the RC still plugged in
        api.onDestroy();
        // Android's close of the accessory ends the old engine's blocked read at once; on this
        // host that read ends with the next frame the RC relays (telemetry, 5 a second)
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(AccessoryEngine.class.getName()))
                        && Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(FileInputStream.class.getName()))));
        events.clear();
        startAndLinkThroughTheRc();
        commandReachesTheAircraftAndItsReplyComesBack();
    }
}
