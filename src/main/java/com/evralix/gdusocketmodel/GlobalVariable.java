/*
 * Process-wide static state: three fixed UDP ports, the link's state and type, and the aircraft's
 * last reported telemetry, settings and versions. GduCESocket writes connStateEnum,
 * GetDroneInfoHelper fills the telemetry through GduCESocket, and buildDroneInfo and the VDR
 * logging thread read the results. Nothing in this class resets the fields.
 */
package com.evralix.gdusocketmodel;

import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.drone.RTK_Model;

/**
 * The aircraft's state as the link last reported it, and the link's own settings. The telemetry
 * parser (GetDroneInfoHelper) writes most fields; the API classes read them.
 */
public class GlobalVariable {

    /** Local UDP port where the drone socket receives command frames (the RC proxies send here). */
    public static final int UDP_SOCKET_PORT = 3000;

    /** Local UDP port where the video stream arrives. */
    public static final int UDP_SOCKET_IMG_PORT = 7078;

    /** The aircraft's command port over WiFi. */
    public static final int UDP_DRONE_PORT = 7088;

    public static byte AlgOpenType;
    public static int arlink_grdSignalQuality;
    public static int arlink_skySignalQuality;
    public static int arlink_grdAEnergy;
    public static int arlink_grdBEnergy;
    public static int arlink_skyAEnergy;
    public static int arlink_skyBEnergy;
    public static byte arlink_dataValid;
    public static byte arlink_linkStatus;
    public static byte arlink_imgStatus;
    public static byte arlink_dh_dataValid;
    public static byte arlink_dh_linkStatus;
    public static byte arlink_dh_imgStatus;
    public static int arlink_dh_skySignalQuality;
    public static int arlink_dh_skyAEnergy;
    public static int arlink_dh_skyBEnergy;
    public static short backHeight;
    public static byte backState;
    public static short CEVersion;
    public static int CheckSelfResult;
    public static byte CheckSelfResult_C;
    /**
     * Set to Conn_Sucess by GduCESocket on the first frame after being down, and back to Conn_None
     * when the link is lost; the VDR logger writes only while it is Conn_Sucess.
     */
    public static ConnStateEnum connStateEnum = ConnStateEnum.Conn_None;
    public static ConnType connType = ConnType.MGP03_NONE;
    public static short CSVersion;
    public static boolean droneCanFly;
    public static byte DroneFlyMode;
    public static byte droneFlyState;
    public static boolean droneIsIndoor;
    public static byte DroneTemp;
    public static short EISVersion;
    public static boolean ExitHolder;
    public static short faceVersion;
    public static float FlyControlV;
    /**
     * buildDroneInfo reports a negative value as 0.
     */
    public static short flyDistance;
    public static byte flyMode;
    public static short flyVersion;
    public static byte[] frame_contentBC;
    public static byte[] frame_contentBD;
    public static byte gearMode;
    public static GimbalType gimbalType;
    public static double gimbelVersion;
    public static double GPS_Lat;
    public static double GPS_Lon;
    /**
     * buildDroneInfo combines the X and Y components with hypot and divides the result by 100.
     */
    public static short GPS_VELX;
    public static short GPS_VELY;
    public static short GPSQuality;
    public static boolean HadNearWarnZone;
    public static byte heartPpsSps;
    /**
     * In centimetres; buildDroneInfo divides by 100, so 1234 is reported as 12.34.
     */
    public static short height_drone;
    public static byte holderBigVersion;
    public static byte holderSmallVersion;
    public static byte holderContinuePhoto;
    public static byte holderFpv;
    public static byte holderInit;
    public static byte HolderIsErr;
    public static short holderPeriod;
    public static short holderTotalCapacity;
    public static short HolderPitch;
    public static short HolderRoll;
    public static short HolderYAW;
    public static byte holderPower;
    public static byte HolderSmallRoll;
    public static byte holderUsedCapacity;
    public static boolean insertSD;
    public static short insertVersion;
    public static boolean isBatteryCellWaring;
    public static boolean isOpenVideoStream;
    public static boolean isShowAircraft;
    public static byte locationed_type;
    /**
     * Set up as seven zero bytes, so the array is never null.
     */
    public static byte[] matchID = new byte[7];
    public static short OpticalFlowVersion;
    public static short photoNum;
    public static int pitchAngle;
    public static int rollAngle;
    /**
     * May be negative; buildDroneInfo adds 360 to a negative value, so -90 becomes 270.
     */
    public static short planeAngle;
    public static boolean planeHadLock;
    public static PlanType planType;
    public static byte power_drone;
    public static int power_rc;
    /**
     * Starts at -1 rather than 0.
     */
    public static byte ppsspsIndex = -1;
    public static byte protocalVersion;
    public static int RC_usb_hadConn;
    public static RTK_Model rtk_model;
    public static byte satellite_drone;
    public static byte Shaking;
    public static byte Shock;
    public static String SN;
    public static String SN_CODE_RN;
    public static boolean stopPreViewByUser;
    public static short trackVersion;
    public static short UltrasonicVersion;
    public static short version_code;
    /**
     * buildDroneInfo negates this and divides by 100 to report vertical velocity.
     */
    public static short xekf_VelD;
    public static short xekf_VelX;
}
