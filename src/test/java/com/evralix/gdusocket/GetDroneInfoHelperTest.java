package com.evralix.gdusocket;

import static org.junit.Assert.assertEquals;

import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;

import org.junit.Test;

public class GetDroneInfoHelperTest {

    static GduFrame infoD(int height) {
        GduFrame frame = new GduFrame();
        frame.frame_content = new byte[15];
        frame.frame_content[9] = (byte) height;
        frame.frame_content[10] = (byte) (height >> 8);
        return frame;
    }

    @Test
    public void heightIsBarometricAboveTheOffsetAndDecimetresBelow() {
        GetDroneInfoHelper helper = new GetDroneInfoHelper();
        helper.getDroneInfoD(infoD(21500));
        assertEquals(1500, GlobalVariable.height_drone);
        helper.getDroneInfoD(infoD(150));
        assertEquals(1500, GlobalVariable.height_drone);
        helper.getDroneInfoD(infoD(20));
        assertEquals(200, GlobalVariable.height_drone);
        // 0xFFFF reads as -1, not above the offset: ten times that
        helper.getDroneInfoD(infoD(0xFFFF));
        assertEquals(-10, GlobalVariable.height_drone);
    }
}
