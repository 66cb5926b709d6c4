package com.evralix.util;

import static org.junit.Assert.assertEquals;

import com.evralix.drone.GimbalType;

import org.junit.Test;

public class GimbalUtilTest {

    @Test
    public void mapsGimbalCodesToTypesWithAFallback() {
        assertEquals(GimbalType.ByrdT_4k, GimbalUtil.getGimbalType((byte) 2));
        assertEquals(GimbalType.ByrdT_GTIR800, GimbalUtil.getGimbalType((byte) 5));
        assertEquals(GimbalType.ByrdT_Loudspeaker, GimbalUtil.getGimbalType((byte) 24));
        assertEquals(GimbalType.ByrdT_None_Zoom, GimbalUtil.getGimbalType((byte) 99));
        assertEquals("30X", GimbalUtil.getGimbalTypeName((byte) 11));
        assertEquals(null, GimbalUtil.getGimbalTypeName((byte) 99));
    }
}
