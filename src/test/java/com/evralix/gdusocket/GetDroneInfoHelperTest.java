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

    /** A telemetry sub-packet: its index in the serial's top three bits, the cycle in the low five. */
    static GduFrame infoA(int index, int cycle, int... bytes) {
        GduFrame frame = new GduFrame();
        frame.frame_Serial = (byte) (index << 5 | cycle);
        frame.frame_content = new byte[22];
        for (int i = 0; i + 1 < bytes.length; i += 2)
            frame.frame_content[bytes[i]] = (byte) bytes[i + 1];
        return frame;
    }

    @Test
    public void versionIsJoinedOnlyFromSubPacketsOfOneCycle() {
        GetDroneInfoHelper helper = new GetDroneInfoHelper();
        GlobalVariable.CSVersion = 0;
        // packet 1 names the version (index 2: CS), packet 3 of the same cycle joins it, packet 4 carries it
        helper.getDroneInfo_A(infoA(1, 5, 18, 2));
        helper.getDroneInfo_A(infoA(3, 5, 16, 0));
        helper.getDroneInfo_A(infoA(4, 5, 4, 0x23, 5, 0x01));
        assertEquals(0x0123, GlobalVariable.CSVersion);
        // a packet 4 of another cycle is not joined
        helper.getDroneInfo_A(infoA(4, 6, 4, 0x56, 5, 0x04));
        assertEquals(0x0123, GlobalVariable.CSVersion);
        // the cycle count wraps from 31 to 0
        helper.getDroneInfo_A(infoA(1, 31, 18, 2));
        helper.getDroneInfo_A(infoA(1, 0, 18, 2));
        helper.getDroneInfo_A(infoA(3, 0, 16, 0));
        helper.getDroneInfo_A(infoA(4, 0, 4, 0x67, 5, 0x04));
        assertEquals(0x0467, GlobalVariable.CSVersion);
    }

    @Test
    public void subPacketsAndTheSingleFrameGiveTheSameXVelocity() {
        GetDroneInfoHelper helper = new GetDroneInfoHelper();
        // high byte in packet 3's byte 13, low byte in packet 4's byte 1
        helper.getDroneInfo_A(infoA(1, 9));
        helper.getDroneInfo_A(infoA(3, 9, 13, 0x01));
        helper.getDroneInfo_A(infoA(4, 9, 1, 0x2C));
        assertEquals(300, GlobalVariable.xekf_VelX);
        GduFrame bc = new GduFrame();
        bc.frame_content = new byte[94];
        bc.frame_content[22 * 3 + 13] = 0x02;
        bc.frame_content[22 * 4 + 1] = 0x58;
        helper.getDroneInfoBC(bc);
        assertEquals(600, GlobalVariable.xekf_VelX);
    }

    @Test
    public void moreThanNinetySatellitesMeansIndoors() {
        GetDroneInfoHelper helper = new GetDroneInfoHelper();
        helper.getDroneInfo_A(infoA(0, 1, 20, 95));
        assertEquals(95, GlobalVariable.satellite_drone);
        assertEquals(true, GlobalVariable.droneIsIndoor);
        helper.getDroneInfo_A(infoA(0, 2, 20, 12));
        assertEquals(false, GlobalVariable.droneIsIndoor);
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
        // 0xFFFF, the no-value mark, leaves the height as it was
        helper.getDroneInfoD(infoD(0xFFFF));
        assertEquals(200, GlobalVariable.height_drone);
    }
}
