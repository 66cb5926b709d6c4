package com.evralix.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RectUtilTest {

    @After
    public void restoreType() {
        RectUtil.FPVType = 3;
    }

    @Test
    public void videoPointToScreenAndBackOnTwoScreens() {
        RectUtil rect = new RectUtil();
        // 2340x1080 held in portrait: the larger side counts as width, so 1920x1080 video stretches by 1.21875
        RectUtil.FPVType = 3;
        rect.setScreenHW(2340, 1080);
        List<Short> onScreen = rect.videoPoint2ScreenArg(100, 200, 100, 50);
        assertEquals(Arrays.asList((short) 121, (short) 200, (short) 243, (short) 250), onScreen);
        // the way back truncates: x 121 / 1.21875 gives 99
        assertEquals(Arrays.asList((short) 99, (short) 200, (short) 100, (short) 50),
                rect.screenPoint2VideoArg(onScreen.get(2), onScreen.get(0), onScreen.get(3), onScreen.get(1)));

        // 1280x720 video on a 2560x1440 screen: twice on each axis, exact both ways
        RectUtil.FPVType = 2;
        rect.setScreenHW(1440, 2560);
        onScreen = rect.videoPoint2ScreenArg(10, 20, 30, 40);
        assertEquals(Arrays.asList((short) 20, (short) 40, (short) 80, (short) 120), onScreen);
        assertEquals(Arrays.asList((short) 10, (short) 20, (short) 30, (short) 40),
                rect.screenPoint2VideoArg(onScreen.get(0), onScreen.get(2), onScreen.get(1), onScreen.get(3)));
    }
}
