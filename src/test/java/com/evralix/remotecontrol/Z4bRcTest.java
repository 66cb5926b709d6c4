package com.evralix.remotecontrol;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Z4bRcTest extends RcLinkTest {

    @Test
    public void rcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        connectThrough(RcStandIn.Kind.Z4B, RCUSBType.RC_Z4B.getModelStr());
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.Z4B, RCUSBType.RC_Z4B.getModelStr());
    }
}
