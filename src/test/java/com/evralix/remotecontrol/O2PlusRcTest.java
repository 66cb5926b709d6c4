package com.evralix.remotecontrol;

import static com.evralix.api.ConnectedTest.waitFor;

import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class O2PlusRcTest extends RcLinkTest {

    @Test
    public void rcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        rc = plugIn(RcStandIn.Kind.O2PLUS, "O2RC");
        api = startSdk();
        api.connectUSB2();
        waitFor(() -> api.isUsbConnected() && events.contains("connect"));
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.O2PLUS, "O2RC");
    }
}
