package com.evralix.config;

import android.os.Environment;

import java.io.File;

/**
 * The SDK's settings.
 */
public class GduConfig {

    /** Where the SDK keeps its files (photos, videos, routes, logs); ends with a separator. */
    public static String BaseDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "GduSDK" + File.separator;

    /** The aircraft's address over WiFi. */
    public static String DRONE_WIFI_IP = "192.168.1.1";
}
