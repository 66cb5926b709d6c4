package com.evralix.remotecontrol;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SagaRcTest extends RcLinkTest {

    @Test
    public void sagaRcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        connectThrough(RcStandIn.Kind.SAGA, RCUSBType.RC_SAGA.getModelStr());
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.SAGA, RCUSBType.RC_SAGA.getModelStr());
    }
}
