package com.evralix.remotecontrol;

import static com.evralix.api.ConnectedTest.waitFor;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SagaRcTest extends RcLinkTest {

    @Test
    public void sagaRcCarriesTheLinkAndReconnectsAfterAReplug() throws Exception {
        rc = plugIn(RcStandIn.Kind.SAGA, RCUSBType.RC_SAGA.getModelStr());
        api = startSdk();
        api.connectUSB2();
        waitFor(() -> api.isUsbConnected() && events.contains("connect"));
        commandReachesTheAircraftAndItsReplyComesBack();
        unplugAndPlugAgain(RcStandIn.Kind.SAGA, RCUSBType.RC_SAGA.getModelStr());
    }
}
