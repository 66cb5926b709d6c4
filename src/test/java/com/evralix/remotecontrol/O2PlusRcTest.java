package com.evralix.remotecontrol;

import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class O2PlusRcTest extends RcLinkTest {

    @Test
    public void rcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        connectThrough(RcStandIn.Kind.O2PLUS, "O2RC");
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.O2PLUS, "O2RC");
    }
}
