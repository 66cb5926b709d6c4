/*
 * Static fields holding the hosts, URLs, addresses and ports of the aircraft's services, shared
 * process-wide and null or 0 until something assigns them.
 */
package com.evralix.remotecontrol.model;

/**
 * Where the aircraft's services are reached through the RC.
 */
public class GDUComment {
    public static String httpHost;
    public static String urlPic;
    public static String urlPicPage;
    public static String picDelete;
    public static String videoDelete;
    public static String urlVideo;
    public static String urlVideoPage;
    public static String udpIp;
    public static int udpPort;
    public static String ftpIp;
    public static int ftpPort;
}
