/*
 * Runs RcLinkTest's shared link check through an ARTOSYN RC that reports the RC_SAGA model string.
 * The test connects over USB, waits for both the connected state and the "connect" event, and
 * checks a command round trip with the aircraft. It then unplugs the RC and releases the SDK's
 * resources, and the USB link must go down.
 */
package com.evralix.remotecontrol;

import static com.evralix.api.ConnectedTest.waitFor;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first generation: connectUSB finds an accessory and runs ArtosynAccessoryEngine. */
@RunWith(RobolectricTestRunner.class)
public class ArtosynRcTest extends RcLinkTest {

    @Test
    public void firstGenerationEngineCarriesTheLink() throws Exception {
        rc = plugIn(RcStandIn.Kind.ARTOSYN, RCUSBType.RC_SAGA.getModelStr());
        api = startSdk();
        api.connectUSB();
        waitFor(() -> api.isUsbConnected() && events.contains("connect"));
        commandReachesTheAircraftAndItsReplyComesBack();
        rc.unplug();
        // After the RC is unplugged, releaseResource must leave isUsbConnected false.
        api.releaseResource();
        waitFor(() -> !api.isUsbConnected());
    }
}
