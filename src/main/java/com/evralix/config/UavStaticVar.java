package com.evralix.config;

public class UavStaticVar {
    /** Test mode: toasts and a raw dump of the USB data. */
    public static boolean isOpenTextEnvironment;
}
