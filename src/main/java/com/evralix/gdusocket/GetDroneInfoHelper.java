/*
 * Decodes the byte payloads of incoming GduFrame messages (gimbal, remote controller, link quality
 * and drone telemetry) and writes each decoded field into static fields of GlobalVariable and
 * GlobalVariableTest. Drone telemetry arrives either as single long frames (D, BC, BD) or as A and
 * B sub-packets, where the top three bits of frame_Serial select which 22-byte slice a frame
 * holds; BC and BD carry the same slices laid end to end. Instance fields carry bytes and last
 * values between calls, so A packet 1 must come before packets 3 and 4 of the same serial for the
 * version and X velocity to combine, and packet 2 uses whatever distance high byte packet 1 last
 * stored. Once a D frame has been seen, A and B sub-packets stop writing position, lock, fly
 * state, distance and height.
 */
package com.evralix.gdusocket;

import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.drone.RTK_Model;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.util.DataUtil;

import java.text.SimpleDateFormat;

public class GetDroneInfoHelper {

	/**
	 * High byte of the flight distance, taken from A packet 1 byte 20 or BC byte 42; A packet 2
	 * and BC join it with their own low byte, so packet 2 uses whatever packet 1 last stored.
	 */
	private byte lastDistanceHigh;
	/**
	 * Last flight distance written to GlobalVariable.flyDistance; D, BC and A packet 2 all skip
	 * the write when the new value equals it. It starts at 0, so a first reading of 0 is never
	 * written.
	 */
	private short lastDistance;
	/**
	 * Last raw height word seen by D, BC or A packet 2, kept unsigned in 0..65535 and compared
	 * before converting; a first raw height of 0 matches the initial value and is skipped.
	 */
	private int lastHeight;
	/**
	 * Last satellite byte; satellite_drone and droneIsIndoor are rewritten only when byte 20 of A
	 * packet 0 or BC differs from it.
	 */
	private byte lastSatellite;
	/**
	 * Copied into GlobalVariable.GPSQuality whenever versionIndex is a multiple of 3 (0, 3, 6, 9
	 * and so on).
	 */
	private short gpsQuality;
	private byte lastDronePower;
	/**
	 * Built by appendByte from A packet 3 byte 16 (high) and versionIndex_low (low), or from BC
	 * bytes 82 and 40; it picks which GlobalVariable version field gets the version word. Example:
	 * high 0x00 and low 0x04 give 4, so the word goes to UltrasonicVersion; an index with no case,
	 * such as 6, stores only version_code.
	 */
	private int versionIndex ;
	/**
	 * Low byte of versionIndex, from A packet 1 byte 18 or BC byte 40.
	 */
	private byte versionIndex_low;
	/**
	 * Serial of the last A packet 1. Packets 3 and 4 merge version and velocity bytes only when
	 * their serial equals it.
	 */
	private byte infoA_Serial;

	/**
	 * Byte 13 of A packet 3, used as the high byte of xekf_VelX when packet 4 arrives.
	 */
	private byte lastXelXHigh;
	/**
	 * Set on the first D frame and never cleared here; once true, A and B sub-packets stop writing
	 * lock, fly state, back state, GPS position, distance and height, so D drives them. BC and BD
	 * still write them without this check.
	 */
	private boolean hadGetDroneInfoD;
	/**
	 * Static, so every instance shares it: the first three C frames only count up and leave
	 * CheckSelfResult_C untouched; from the fourth onward byte 0 is stored.
	 */
	public static int ignoreNum = 0;
	private int lastShowGPSLowWarn;
	private SimpleDateFormat simpleDateFormat;

	public GetDroneInfoHelper() {
	}

	public void hearHadBreak() {

	}

	/**
	 * Decodes a gimbal frame. A frame longer than 9 bytes whose byte 8 is 0xf0 has another layout
	 * and goes to parseEnweiGimbal. Any other frame is read with yaw, roll and pitch as shorts at
	 * 0, 2 and 4, status at 6, type at 7, version at 8 and small roll at 9, so it needs at least
	 * 10 bytes.
	 */
	public void getHolderInfo(GduFrame rxData) {
		if (rxData.frame_content != null && rxData.frame_content.length > 9) {
			if (rxData.frame_content[8] == (byte) 0xf0) {
				GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
				parseEnweiGimbal(rxData);
				return;
			}
		}
		GlobalVariable.HolderYAW = DataUtil.byte2shortLowBefore(rxData.frame_content, 0);
		GlobalVariable.HolderRoll = DataUtil.byte2shortLowBefore(rxData.frame_content, 2);
		GlobalVariable.HolderPitch = DataUtil.byte2shortLowBefore(rxData.frame_content, 4);
		GlobalVariable.HolderIsErr = rxData.frame_content[6];
		// Provisional value from the signed byte; it is replaced below once the gimbal type has
		// chosen the divisor.
		GlobalVariable.gimbelVersion = rxData.frame_content[8] / 10.0;
		GlobalVariable.HolderSmallRoll = rxData.frame_content[9];
		// Only on the ByrdT plan does bit 7 of status byte 6 carry the SD flag, and a clear bit
		// means inserted: 0x80 gives insertSDFlag 1, so insertSD is false. Every other plan
		// reports insertSD true. planType comes from the latest C frame.
		if (GlobalVariable.planType == PlanType.O2Plan_ByrdT) {
			int insertSDFlag=(rxData.frame_content[6] & 0x80)>>>7;
			GlobalVariable.insertSD = insertSDFlag == 0;
		} else {
			GlobalVariable.insertSD = true;
		}
		// Byte 7 selects the gimbal type; any value without a case maps to ByrdT_EnWei_Zoom, the
		// same as 12.
		switch (rxData.frame_content[7]) {
		case 0x09:
			GlobalVariable.gimbalType = GimbalType.O2Plan;
			break;
		case 0x0a:
			GlobalVariable.gimbalType = GimbalType.ByrdT_GTIR800;
			break;
		case 6:
			GlobalVariable.gimbalType = GimbalType.ByrdT_10X_Zoom;
			break;
		case 11:
			GlobalVariable.gimbalType = GimbalType.ByrdT_30X_Zoom;
			break;
		case 12:
			GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
			break;
		case 3:
			GlobalVariable.gimbalType = GimbalType.ByrdT_4k;
			break;
		default:
			GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
			break;
		}
		// Widens byte 8 to unsigned: 0xC8 reads as -56 and becomes 200.
		int gimbalVersion = rxData.frame_content[8];
		if (gimbalVersion < 0) {
			gimbalVersion = gimbalVersion + 256;
		}

		// The 10X, 30X and 4k gimbals report hundredths and the rest tenths: raw 200 gives 2.0 for
		// those three and 20.0 for the others. This has to follow the switch above, because it
		// reads the gimbalType just set.
		if (GlobalVariable.gimbalType != GimbalType.ByrdT_10X_Zoom && GlobalVariable.gimbalType != GimbalType.ByrdT_30X_Zoom
				&& GlobalVariable.gimbalType != GimbalType.ByrdT_4k) {
			GlobalVariable.gimbelVersion = gimbalVersion / 10.0;
		} else {
			GlobalVariable.gimbelVersion = gimbalVersion / 100.0;
		}
		GlobalVariable.HolderSmallRoll = rxData.frame_content[9];
		// Marks that a gimbal frame was decoded in this layout; the Enwei path returns earlier and
		// leaves it as it was.
		GlobalVariable.ExitHolder = true;
	}

	/**
	 * Enwei layout: power at 0, period and total capacity as shorts at 1 and 3, versions at 5 and
	 * 6, used capacity at 9 and photo count as a short at 10, so at least 12 bytes are read. Byte
	 * 8 holds the 0xf0 marker that routed the frame here.
	 */
	private void parseEnweiGimbal(GduFrame rxData) {
		GlobalVariable.holderPower = rxData.frame_content[0];
		GlobalVariable.holderPeriod = DataUtil.byte2shortLowBefore(rxData.frame_content, 1);
		GlobalVariable.holderTotalCapacity = DataUtil.byte2shortLowBefore(rxData.frame_content, 3);
		GlobalVariable.holderBigVersion = rxData.frame_content[5];
		GlobalVariable.holderSmallVersion = rxData.frame_content[6];
		GlobalVariable.photoNum = DataUtil.byte2shortLowBefore(rxData.frame_content, 10);
		byte data7 = rxData.frame_content[7];
		// The first three entries DataUtil.getBit returns for byte 7 become the init,
		// continuous-photo and FPV flags.
		byte[] infos = DataUtil.getBit(data7);
		GlobalVariable.holderInit = infos[0];
		GlobalVariable.holderContinuePhoto = infos[1];
		GlobalVariable.holderFpv = infos[2];
		GlobalVariable.holderUsedCapacity = rxData.frame_content[9];
	}

	/**
	 * Decodes a C frame from bytes 0 to 9: self-check result, binocular error, algorithm type,
	 * pps/sps mode, battery-cell warning, plan type and protocol version.
	 */
	public void getDroneInfoC(GduFrame rxData) {
		if (ignoreNum >= 3) {
			GlobalVariable.CheckSelfResult_C = rxData.frame_content[0];
		} else {
			ignoreNum++;
		}

		GlobalVariableTest.BinocularErr = rxData.frame_content[1];
		GlobalVariable.AlgOpenType = rxData.frame_content[2];
		GlobalVariable.heartPpsSps = rxData.frame_content[4];
		GlobalVariable.protocalVersion = rxData.frame_content[6];
		// heartPpsSps 1 together with a positive protocol byte 6 is raised to 101; byte 6 is
		// signed, so raw values 0x80..0xFF are not positive here.
		if ((GlobalVariable.heartPpsSps == 1 && rxData.frame_content[6] > 0)) {
			GlobalVariable.heartPpsSps = 101;
		}
		
		// ppsspsIndex is latched only once: while it is still -1 and byte 9 equals 2, it takes the
		// current heartPpsSps, for example the 101 set just above.
		if (GlobalVariable.ppsspsIndex == -1 && rxData.frame_content[9] == 2) {
			GlobalVariable.ppsspsIndex = GlobalVariable.heartPpsSps;
		}
		// Byte 5 picks the plan type; 0 and 3 both map to O2Plan_5_8G, and any value without a
		// case maps to O2Plan_Other, since the position of the default label has no effect on
		// matching.
		switch (rxData.frame_content[5]) {
		case 1:
			GlobalVariable.planType = PlanType.O2Plan_Plus;
			break;
		case 2:
			GlobalVariable.planType = PlanType.O2Plan_Gek;
			break;
		case 4:
			GlobalVariable.planType = PlanType.O2Plan_ByrdT;
			break;
		default:
			GlobalVariable.planType = PlanType.O2Plan_Other;
			break;
		case 5:
			GlobalVariable.planType = PlanType.O2Plan_008;
			break;
		case 6:
			GlobalVariable.planType = PlanType.O2Plan_006;
			break;
		case 3:
		case 0:
			GlobalVariable.planType = PlanType.O2Plan_5_8G;
			break;
		case 8:
			GlobalVariable.planType = PlanType.O2Plan_Z4B;
			break;
		}
		GlobalVariableTest.csIsLastVersion = rxData.frame_content[9];
		// The battery-cell warning is set only when byte 3 is exactly 2.
		GlobalVariable.isBatteryCellWaring= (rxData.frame_content[3] == 2);
		
	}

	/**
	 * Battery is the low 7 bits of byte 1: 0x85 gives 5. The serial-number string takes the 17
	 * bytes at 11..27 and is decoded with the platform default charset, so it is read only from
	 * frames of at least 28 bytes.
	 */
	public void getRCInfo(GduFrame rxData) {
		int battery = rxData.frame_content[1] & 0x7f;
		GlobalVariable.power_rc = battery;
		if (rxData.frame_content.length > 27) {
			GlobalVariable.SN_CODE_RN = new String(rxData.frame_content, 11, 17);
		}

	}

	public void parseZ4bIMGInfo(GduFrame rxData) {
		// Frames of 12 bytes or fewer leave both signal qualities unchanged; otherwise bytes 0 and
		// 6 give the sky and ground link quality.
		if (rxData.frame_content.length > 12) {
			GlobalVariable.arlink_skySignalQuality = rxData.frame_content[0];
			GlobalVariable.arlink_grdSignalQuality = rxData.frame_content[6];
		}
	}
	
	public void saveTest(boolean isRound, GduFrame rxData) {

	}

	@SuppressWarnings("unused")
	public void getRoundWifiInfo(GduFrame rxData) {
	}
	
	/**
	 * Does nothing for a null frame or null content; otherwise passes the frame to saveTest with
	 * isRound false.
	 */
	public void getDroneRoundWifiInfo(GduFrame rxData) {
		
		byte[] tempContent = null;
		if (rxData != null && (tempContent = rxData.frame_content) != null) {
			this.saveTest(false, rxData);
		}
	}


	/**
	 * Decodes the D frame, whose fields lie back to back: longitude and latitude at 0 and 4, fly
	 * state at 8, height at 9..10, distance at 11..12, lock at 13 and back state at 14, so 15
	 * bytes are needed. Setting hadGetDroneInfoD first makes later A and B sub-packets leave these
	 * fields to D.
	 */
	public void getDroneInfoD(GduFrame rxData) {
		hadGetDroneInfoD = true;
		int position = 0;
		// Coordinates are ints scaled by 10^7: 1134567890 gives 113.456789.
		GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(rxData.frame_content, position) / 10000000.0;
		position += 4;
		GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(rxData.frame_content, position) / 10000000.0;
		position += 4;
		// position post-increments, so the flight-state byte is index 8 and height starts at 9.
		GlobalVariable.droneFlyState = rxData.frame_content[position++];
		this.getFlyState();
		// Masked to 0..65535 so that the 20000 threshold below compares unsigned values.
		int height = DataUtil.byte2shortLowBefore(rxData.frame_content, position) & 0xffff;
		position += 2;
		// Above 20000 the raw height minus 20000 is used and isBarometer is 0; at 20000 or below
		// it is multiplied by 10 and isBarometer is 1. Example: 20150 gives 150, and so does 15.
		// Exactly 65535 updates lastHeight but leaves height_drone as it was. BC and A packet 2
		// use the same rule.
		if (lastHeight == height) {
		} else {
			lastHeight = height;
			if (height > 20000) {
				if (height < 65535) {
					GlobalVariable.height_drone = (short) (height - 20000);
					GlobalVariableTest.isBarometer = 0;
				}
			} else {
				GlobalVariable.height_drone = (short) (height * 10);
				GlobalVariableTest.isBarometer = 1;
			}
		}
		// Distance is read with DataUtil.byte2short, not the LowBefore variant used for height,
		// and is stored only when it differs from the last value.
		short distance = DataUtil.byte2short(rxData.frame_content, position);
		position += 2;
		if (distance == lastDistance) {
		} else {
			lastDistance = distance;
			GlobalVariable.flyDistance = lastDistance;
		}
		// A lock byte of 0 makes planeHadLock true; any other value makes it false.
		GlobalVariable.planeHadLock = (rxData.frame_content[position++] == 0);
		GlobalVariable.backState = rxData.frame_content[position++];

	}
	
	/**
	 * Three single bytes: wifi quality, noise and the preview flag.
	 */
	public void getWifiQuality(GduFrame rxData) {
		GlobalVariableTest.wifiQuality = rxData.frame_content[0];
		GlobalVariableTest.noiseQuality = rxData.frame_content[1];
		GlobalVariableTest.rcHadGetPreView=rxData.frame_content[2];
	}
	



	/**
	 * Decodes a BC frame, which holds all five A sub-packets in one array at a stride of 22 bytes:
	 * packet n byte k sits at 22n+k, so packet 1 byte 20 (distance high) is at 42 and packet 4
	 * byte 4 (version word) is at 92. Since all parts come together, no serial match is needed and
	 * hadGetDroneInfoD is not checked. Reads reach byte 93.
	 */
	public void getDroneInfoBC(GduFrame rxData) {

		// Heading arrives as a float in radians and is stored in whole degrees, truncated: 1.5708
		// gives 90.
		GlobalVariable.planeAngle = (short) ((180 * DataUtil.byte2float(rxData.frame_content, 16)) / Math.PI);

		// Only a changed satellite byte is written. droneIsIndoor is true above 90, and because
		// the byte is signed, raw values 0x80..0xFF read negative and give false.
		if (lastSatellite != rxData.frame_content[20]) {
			lastSatellite = rxData.frame_content[20];
			GlobalVariable.satellite_drone = lastSatellite;

			GlobalVariable.droneIsIndoor = (lastSatellite > 90);
		}

		GlobalVariableTest.targetLan = DataUtil.byte2float(rxData.frame_content, 8);
		GlobalVariableTest.targetLon = DataUtil.byte2float(rxData.frame_content, 12);
		GlobalVariableTest.year = rxData.frame_content[21];
		
		
		// Held for the distance built below from byte 48; a later A packet 2 also uses it.
		lastDistanceHigh = rxData.frame_content[42];

		versionIndex_low = rxData.frame_content[40];
		GlobalVariableTest.month = rxData.frame_content[22];
		GlobalVariableTest.day = rxData.frame_content[23];
		GlobalVariableTest.hour = rxData.frame_content[24];
		GlobalVariableTest.minute = rxData.frame_content[25];
		GlobalVariableTest.second = rxData.frame_content[26];
		GlobalVariableTest.updatePlanPoints = rxData.frame_content[27];
		GlobalVariableTest.controlOrientation = rxData.frame_content[28];
		GlobalVariableTest.controlRoll = rxData.frame_content[29];
		GlobalVariableTest.controlPitch = rxData.frame_content[30];
		GlobalVariableTest.controlThrottle = rxData.frame_content[31];
		GlobalVariableTest.realOrientation = rxData.frame_content[32];
		GlobalVariableTest.realRoll = rxData.frame_content[33];
		GlobalVariableTest.realPitch = rxData.frame_content[34];
		GlobalVariableTest.realThrottle = rxData.frame_content[35];

		GlobalVariableTest.x_MAG = DataUtil.byte2shortLowBefore(rxData.frame_content, 36);
		GlobalVariableTest.y_velocity = DataUtil.byte2shortLowBefore(rxData.frame_content, 38);
		GlobalVariableTest.versionIndex_low = rxData.frame_content[40];
		GlobalVariableTest.hoverThrottle = rxData.frame_content[41];
		GlobalVariableTest.distanceHeight_high = rxData.frame_content[42];
		GlobalVariableTest.z_MAG_low = rxData.frame_content[43];


		// Distance is high*256 + low with both bytes unsigned: high 0x01 and low 0x2C give 300.
		short distance = (short)((lastDistanceHigh & 0xff) * 256 + (rxData.frame_content[48] & 0xff));
		if (distance == lastDistance) {
		} else {
			lastDistance = distance;
			GlobalVariable.flyDistance = lastDistance;
		}

		int height = DataUtil.byte2shortLowBefore(rxData.frame_content, 44) & 0xffff;

		if (lastHeight == height) {

		} else {
			lastHeight = height;
			if (height > 20000) {
				if (height < 65535) {
					GlobalVariable.height_drone = (short) (height - 20000);
					GlobalVariableTest.isBarometer = 0;
				}
			} else {
				GlobalVariable.height_drone = (short) (height * 10);
				GlobalVariableTest.isBarometer = 1;
			}
		}
		GlobalVariable.power_drone = rxData.frame_content[49];
		GlobalVariable.GPS_VELX = DataUtil.byte2shortLowBefore(rxData.frame_content, 46);

		GlobalVariableTest.distanceHeight_low = rxData.frame_content[48];
		GlobalVariable.Shaking = rxData.frame_content[50];
		GlobalVariable.gearMode = rxData.frame_content[51];
		GlobalVariable.Shock = rxData.frame_content[52];
		GlobalVariable.DroneTemp = rxData.frame_content[53];
		GlobalVariable.pitchAngle = DataUtil.byte2IntLowBefore(rxData.frame_content, 58);
		GlobalVariable.rollAngle = DataUtil.byte2IntLowBefore(rxData.frame_content, 62);
		GlobalVariableTest.AccelerationRight = DataUtil.byte2short(rxData.frame_content, 54);
		GlobalVariableTest.AccelerationBack = DataUtil.byte2short(rxData.frame_content, 56);
		// Gear 3 sets DroneFlyMode to 0 and gear 2 sets it to 1; any other gear keeps the previous
		// mode.
		if (GlobalVariable.gearMode == 3) {
			GlobalVariable.DroneFlyMode = (byte) 0;
		} else if (GlobalVariable.gearMode == 2) {
			GlobalVariable.DroneFlyMode = (byte) 1;
		}
		// The raw word is scaled by 20/4096: 2458 gives about 12.0.
		GlobalVariable.FlyControlV = DataUtil.byte2shortLowBefore(rxData.frame_content, 66) * 20f / 4096f;


		GlobalVariable.flyMode = rxData.frame_content[71];
		GlobalVariableTest.AccelerationDown = DataUtil.byte2shortLowBefore(rxData.frame_content, 68);
		GlobalVariableTest.currentPlanPoint = rxData.frame_content[70];
		GlobalVariableTest.AllFlyTime = DataUtil.byte2short(rxData.frame_content, 72);
		GlobalVariableTest.alarmFlag = rxData.frame_content[74];
		GlobalVariableTest.d_velocity_high = rxData.frame_content[75];
		GlobalVariableTest.y_MAG_low = rxData.frame_content[76];
		GlobalVariableTest.y_MAG_high = rxData.frame_content[77];
		GlobalVariableTest.z_MAG_high = rxData.frame_content[78];
		GlobalVariableTest.x_velocity_high = rxData.frame_content[79];

		GlobalVariableTest.versionIndex_high = rxData.frame_content[82];
		GlobalVariableTest.d_velocity_low = rxData.frame_content[85];
		// Vertical velocity joins byte 75 (high) and byte 85 (low): 0xFF and 0x38 give 0xFF38,
		// which is -200 as a short.
		GlobalVariable.xekf_VelD = appendByte(rxData.frame_content[75], rxData.frame_content[85]);
		GlobalVariableTest.GPS_velD = appendByte(rxData.frame_content[75], rxData.frame_content[85]);

		GlobalVariableTest.SetTargetHight = DataUtil.byte2short(rxData.frame_content, 80);

		GlobalVariableTest.magnetic_heading = DataUtil.byte2short(rxData.frame_content, 83);
		GlobalVariableTest.FlyTimeOnSky = DataUtil.byte2short(rxData.frame_content, 86);

		lastXelXHigh = rxData.frame_content[79];
		// versionIndex is rebuilt from byte 82 and the low byte read from byte 40 above, then
		// selects where the version word at 92 goes.
		versionIndex = appendByte(rxData.frame_content[82], versionIndex_low);
		GlobalVariableTest.gimbal_status = rxData.frame_content[88];
		GlobalVariable.GPS_VELY = DataUtil.byte2shortLowBefore(rxData.frame_content, 90);
		GlobalVariable.xekf_VelX = appendByte(rxData.frame_content[79], rxData.frame_content[89]);
		short v =DataUtil.byte2short(rxData.frame_content, 92);
		GlobalVariable.version_code =v;
		switch (versionIndex) {
		case 0:
			GlobalVariable.flyVersion = v;
			break;
		case 1:
			GlobalVariable.insertVersion = v;
			break;
		case 2:
			GlobalVariable.CSVersion = v;
			break;
		case 3:
			GlobalVariable.CEVersion = v;
			break;
		case 4:
			GlobalVariable.UltrasonicVersion = v;
			break;
		case 5:
			GlobalVariable.OpticalFlowVersion = v;
			break;
		case 7:
			GlobalVariable.EISVersion = v;
			break;
		case 8:
			GlobalVariable.faceVersion = v;
			break;
		case 9:
			GlobalVariable.trackVersion = v;
			break;
		default:
			break;
		}
		// GPSQuality is refreshed only for indices 0, 3, 6, 9 and so on.
		if (versionIndex % 3 == 0) {
			GlobalVariable.GPSQuality = gpsQuality;
		}

		// Stores a reference to this frame's content array; no copy is made here.
		GlobalVariable.frame_contentBC = rxData.frame_content;
		
	}
	
	/**
	 * Decodes a BD frame: the five B sub-packets at a stride of 22 bytes, packet n byte k at
	 * 22n+k, so packet 3 longitude is at 79. Unlike getDroneInfo_B it writes lock, fly state, back
	 * state and GPS position whatever hadGetDroneInfoD says. It also reads rtk_model from byte 31,
	 * the byte kept as sloshing_coefficient_z. Reads reach byte 93.
	 */
	public void getDroneInfo_BD(GduFrame rxData) {

		GlobalVariable.locationed_type = rxData.frame_content[2];
		GlobalVariable.planeHadLock = (rxData.frame_content[0] == 0);
		GlobalVariable.droneFlyState= rxData.frame_content[1];
		GlobalVariable.backState = rxData.frame_content[3];
		getFlyState();

		// Bit 2 (0x04) of the location byte sets locationUltrasonic and bit 5 (0x20) sets
		// droneCanFly; 0x24 sets both.
		GlobalVariableTest.locationUltrasonic = (rxData.frame_content[2] & 0x04) == 4 ? (byte) 1 : 0;

		GlobalVariable.droneCanFly = (rxData.frame_content[2] & 0x20) == 32 ? true : false;
		
		// Values above 30000 carry an offset of 30000: 30120 gives 120, while 120 stays 120.
		if(DataUtil.byte2shortLowBefore(rxData.frame_content, 12) > 30000){
			GlobalVariable.backHeight= (short) (DataUtil.byte2shortLowBefore(rxData.frame_content, 12) - 30000) ;
		}else{
			GlobalVariable.backHeight =DataUtil.byte2shortLowBefore(rxData.frame_content, 12);
		}
		GlobalVariableTest.backHomeState = rxData.frame_content[3];
		GlobalVariableTest.backHomeLan = DataUtil.byte2float(rxData.frame_content, 4);
		GlobalVariableTest.backHomeLon = DataUtil.byte2float(rxData.frame_content, 8);
		GlobalVariableTest.OpticalFlowQuality = DataUtil.byte2IntLowBefore(rxData.frame_content, 14);
		GlobalVariableTest.DroneMaxSpeed = DataUtil.byte2IntLowBefore(rxData.frame_content, 18);
		GlobalVariable.CheckSelfResult = DataUtil.byte2IntLowBefore(rxData.frame_content, 22) ;
		// True when bit 2 or bit 3 of the self-check word is set: 0x04 or 0x08 give true, 0x03
		// gives false.
		GlobalVariable.isShowAircraft = (short) (GlobalVariable.CheckSelfResult & 0x0000000c) > 0;
		GlobalVariableTest.visual_gimabl_pitch = DataUtil.byte2short(rxData.frame_content, 26);
		GlobalVariableTest.HolderImgOff = rxData.frame_content[28];
		GlobalVariableTest.sloshing_coefficient_x = rxData.frame_content[29];
		GlobalVariableTest.sloshing_coefficient_y= rxData.frame_content[30];
		GlobalVariableTest.sloshing_coefficient_z = rxData.frame_content[31];
		GlobalVariable.rtk_model=RTK_Model.get(rxData.frame_content[31]);
		GlobalVariableTest.barometric_height_high= rxData.frame_content[32];
		GlobalVariableTest.barometric_height_low= rxData.frame_content[33];
		GlobalVariableTest.ultrasonic_height_high= rxData.frame_content[34];
		GlobalVariableTest.ultrasonic_height_low = rxData.frame_content[35];
		GlobalVariableTest.optical_velocity_x = DataUtil.byte2short(rxData.frame_content, 36);
		GlobalVariableTest.optical_velocity_y = DataUtil.byte2short(rxData.frame_content, 38);
		GlobalVariableTest.optical_confidence_level_0_1= rxData.frame_content[40];
		GlobalVariableTest.gps_confidence = rxData.frame_content[41];
		GlobalVariableTest.mix_velocity_east = DataUtil.byte2short(rxData.frame_content, 42);
		GlobalVariableTest.mix_velocity_north= DataUtil.byte2short(rxData.frame_content, 44);
		GlobalVariableTest.vibration_coefficient_z=  rxData.frame_content[46];
		GlobalVariableTest.vibration_coefficient_x= rxData.frame_content[47];
		GlobalVariableTest.vibration_range_y = rxData.frame_content[48];
		GlobalVariableTest.vibration_range_z = rxData.frame_content[49];
		GlobalVariableTest.target_surround_distance= rxData.frame_content[50];
		GlobalVariableTest.DroneLandWhy = rxData.frame_content[51];
		GlobalVariableTest.gps_heading = DataUtil.byte2float(rxData.frame_content, 52);
		GlobalVariableTest.raw_rudder = DataUtil.byte2short(rxData.frame_content, 56);
		GlobalVariableTest.raw_ailerons = DataUtil.byte2short(rxData.frame_content, 58);
		GlobalVariableTest.raw_elevator = DataUtil.byte2short(rxData.frame_content, 60);
		GlobalVariableTest.raw_throttle= DataUtil.byte2short(rxData.frame_content, 62);
		GlobalVariableTest.DroneBackWhy= rxData.frame_content[64];
		GlobalVariableTest.flight_reason_lock= rxData.frame_content[65];
		GlobalVariableTest.calman_fusion_frequency= rxData.frame_content[66];
		GlobalVariableTest.ertical_acceleration_deviation= DataUtil.byte2float(rxData.frame_content, 67);
		GlobalVariableTest.EKF2= DataUtil.byte2float(rxData.frame_content, 71);
		GlobalVariableTest.optical_texture= DataUtil.byte2Int(rxData.frame_content, 75);
		GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(rxData.frame_content, 79)/10000000.0;
		GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(rxData.frame_content, 83)/10000000.0;
		GlobalVariableTest.magnetic_raw = rxData.frame_content[87];
		GlobalVariableTest.magnetic_calibration= DataUtil.byte2short(rxData.frame_content, 89);
		GlobalVariableTest.alert_to_no_takeOff_distance= rxData.frame_content[91];
		
		GlobalVariableTest.falg_001=rxData.frame_content[92];
		GlobalVariableTest.falg_002=rxData.frame_content[93];
		
		// Byte 91 is read unsigned, so 0xC8 gives 200 rather than -56.
		GlobalVariableTest.NearestDistanceOfNoFly=(short)(rxData.frame_content[91] & 0xff);
		// In flag byte 93, bit 0 is fuseSpeed, bit 1 is requestAGPS and bit 7 is HadNearWarnZone;
		// 0x81 sets fuseSpeed and HadNearWarnZone.
		GlobalVariableTest.fuseSpeed=(rxData.frame_content[93]&0b00000001)==0b00000001?(byte)1:0;
		GlobalVariableTest.requestAGPS=(rxData.frame_content[93]&0b00000010)==0b00000010?(byte)1:0;
		
		GlobalVariable.HadNearWarnZone=(rxData.frame_content[93]&0b10000000)==0b10000000;
		
		GlobalVariable.frame_contentBD = rxData.frame_content;
	}
	
	/**
	 * Decodes one B sub-packet. The top three bits of the low 8 serial bits give the packet index,
	 * and indices 0..4 each carry a different slice of the B data. Indices 5..7 fall to default
	 * and change nothing.
	 */
	public void getDroneInfo_B(GduFrame rxData) {
		
		// Example: serial 0x65 (101) gives index 101>>5 = 3 and serial 101&31 = 5.
		final byte indexPkg = (byte)(((short)(rxData.frame_Serial & 255)) >> 5);
		final byte index_Serial = (byte)(rxData.frame_Serial & 31);

		switch (indexPkg) {
		case 0x00:
			GlobalVariable.locationed_type = rxData.frame_content[2];
			// Lock, fly state and back state come from here only until a D frame has arrived.
			if (!hadGetDroneInfoD) {
				GlobalVariable.planeHadLock = (rxData.frame_content[0] == 0);
				GlobalVariable.droneFlyState= rxData.frame_content[1];
				GlobalVariable.backState = rxData.frame_content[3];
				getFlyState();
			}
			

			GlobalVariableTest.locationUltrasonic = (rxData.frame_content[2] & 0x04) == 4 ? (byte) 1 : 0;
			GlobalVariable.droneCanFly = (rxData.frame_content[2] & 0x20) == 32 ? true : false;
			// Same 30000 offset rule as in getDroneInfo_BD.
			if(DataUtil.byte2shortLowBefore(rxData.frame_content, 12) > 30000){
				GlobalVariable.backHeight= (short) (DataUtil.byte2shortLowBefore(rxData.frame_content, 12) - 30000 );
			}else{
				GlobalVariable.backHeight =DataUtil.byte2shortLowBefore(rxData.frame_content, 12);
			}
			
			GlobalVariableTest.backHomeState = rxData.frame_content[3];
			GlobalVariableTest.backHomeLan = DataUtil.byte2float(rxData.frame_content, 4);
			GlobalVariableTest.backHomeLon = DataUtil.byte2float(rxData.frame_content, 8);
			GlobalVariableTest.OpticalFlowQuality = DataUtil.byte2IntLowBefore(rxData.frame_content, 14);
			GlobalVariableTest.DroneMaxSpeed = DataUtil.byte2IntLowBefore(rxData.frame_content, 18);
			break;
		case 0x01:
			GlobalVariable.CheckSelfResult = DataUtil.byte2IntLowBefore(rxData.frame_content, 0) ;
			GlobalVariable.isShowAircraft = (short) (GlobalVariable.CheckSelfResult & 0x0000000c) > 0;
			
			GlobalVariableTest.visual_gimabl_pitch = DataUtil.byte2short(rxData.frame_content, 4);
			GlobalVariableTest.HolderImgOff = rxData.frame_content[6];
			GlobalVariableTest.sloshing_coefficient_x = rxData.frame_content[7];
			GlobalVariableTest.sloshing_coefficient_y= rxData.frame_content[8];
			GlobalVariableTest.sloshing_coefficient_z = rxData.frame_content[9];
			GlobalVariableTest.barometric_height_high= rxData.frame_content[10];
			GlobalVariableTest.barometric_height_low= rxData.frame_content[11];
			GlobalVariableTest.ultrasonic_height_high= rxData.frame_content[12];
			GlobalVariableTest.ultrasonic_height_low = rxData.frame_content[13];
			GlobalVariableTest.optical_velocity_x = DataUtil.byte2short(rxData.frame_content, 14);
			GlobalVariableTest.optical_velocity_y = DataUtil.byte2short(rxData.frame_content, 16);
			GlobalVariableTest.optical_confidence_level_0_1= rxData.frame_content[18];
			GlobalVariableTest.gps_confidence = rxData.frame_content[19];
			GlobalVariableTest.mix_velocity_east = DataUtil.byte2short(rxData.frame_content, 20);
			break;
		case 0x02:
			GlobalVariableTest.mix_velocity_north= DataUtil.byte2short(rxData.frame_content, 0);
			GlobalVariableTest.vibration_coefficient_z=  rxData.frame_content[2];
			GlobalVariableTest.vibration_coefficient_x= rxData.frame_content[3];
			GlobalVariableTest.vibration_range_y = rxData.frame_content[4];
			GlobalVariableTest.vibration_range_z = rxData.frame_content[5];
			GlobalVariableTest.target_surround_distance= rxData.frame_content[6];
			GlobalVariableTest.DroneLandWhy = rxData.frame_content[7];
			GlobalVariableTest.gps_heading = DataUtil.byte2float(rxData.frame_content, 8);
			GlobalVariableTest.raw_rudder = DataUtil.byte2short(rxData.frame_content, 12);
			GlobalVariableTest.raw_ailerons = DataUtil.byte2short(rxData.frame_content, 14);
			GlobalVariableTest.raw_elevator = DataUtil.byte2short(rxData.frame_content, 16);
			GlobalVariableTest.raw_throttle= DataUtil.byte2short(rxData.frame_content, 18);
			GlobalVariableTest.DroneBackWhy= rxData.frame_content[20];
			GlobalVariableTest.flight_reason_lock= rxData.frame_content[21];
			break;
		case 0x03:
			GlobalVariableTest.calman_fusion_frequency= rxData.frame_content[0];
			GlobalVariableTest.ertical_acceleration_deviation= DataUtil.byte2float(rxData.frame_content, 1);
			GlobalVariableTest.EKF2= DataUtil.byte2float(rxData.frame_content, 5);
			GlobalVariableTest.optical_texture= DataUtil.byte2Int(rxData.frame_content, 9);
			// Position from B packet 3 is used only before any D frame has arrived.
			if (!hadGetDroneInfoD) {
				GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(rxData.frame_content, 13)/10000000.0;
				GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(rxData.frame_content, 17)/10000000.0;
			}
			GlobalVariableTest.magnetic_raw = rxData.frame_content[21];
			break;
		case 0x04:
			GlobalVariableTest.magnetic_calibration= DataUtil.byte2short(rxData.frame_content, 1);
			GlobalVariableTest.alert_to_no_takeOff_distance= rxData.frame_content[3];
			GlobalVariableTest.falg_001=rxData.frame_content[4];
			GlobalVariableTest.falg_002=rxData.frame_content[5];
			GlobalVariableTest.NearestDistanceOfNoFly=(short)(rxData.frame_content[3] & 0xff);
			GlobalVariableTest.fuseSpeed=(rxData.frame_content[5]&0b00000001)==0b00000001?(byte)1:0;
			GlobalVariableTest.requestAGPS=(rxData.frame_content[5]&0b00000010)==0b00000010?(byte)1:0;
			
			GlobalVariable.HadNearWarnZone=(rxData.frame_content[5]&0b10000000)==0b10000000;
			
		default:
			break;
		}
		
		 
	}

	/**
	 * Decodes one A sub-packet, splitting the serial as getDroneInfo_B does. The packets depend on
	 * each other through instance fields. Packet 1 stores the distance high byte, the version low
	 * byte and infoA_Serial, and packet 2 joins that high byte into distance. Packet 3 stores
	 * lastXelXHigh and, if its serial matches, versionIndex. Packet 4, again only on a serial
	 * match, builds xekf_VelX and routes the version word, so packets 1, 3 and 4 with one serial
	 * complete a version update.
	 */
	public void getDroneInfo_A(GduFrame rxData) {

		 
		
		final byte indexPkg = (byte)(((short)(rxData.frame_Serial & 255)) >> 5);
		final byte index_Serial = (byte)(rxData.frame_Serial & 31);

		switch (indexPkg) {
		case 0x00:
			// Radians to truncated degrees, as in BC.
			GlobalVariable.planeAngle = (short) ((180 * DataUtil.byte2float(rxData.frame_content, 16)) / Math.PI);

			if (lastSatellite != rxData.frame_content[20]) {
				lastSatellite = rxData.frame_content[20];
				GlobalVariable.satellite_drone = lastSatellite;

				GlobalVariable.droneIsIndoor = (lastSatellite > 90);
			}
			GlobalVariableTest.targetLan = DataUtil.byte2float(rxData.frame_content, 8);
			GlobalVariableTest.targetLon = DataUtil.byte2float(rxData.frame_content, 12);
			GlobalVariableTest.year = rxData.frame_content[21];
			break;
		case 0x01:

			lastDistanceHigh = rxData.frame_content[20];

			versionIndex_low = rxData.frame_content[18];
			GlobalVariableTest.month = rxData.frame_content[0];
			GlobalVariableTest.day = rxData.frame_content[1];
			GlobalVariableTest.hour = rxData.frame_content[2];
			GlobalVariableTest.minute = rxData.frame_content[3];
			GlobalVariableTest.second = rxData.frame_content[4];
			GlobalVariableTest.updatePlanPoints = rxData.frame_content[5];
			GlobalVariableTest.controlOrientation = rxData.frame_content[6];
			GlobalVariableTest.controlRoll = rxData.frame_content[7];
			GlobalVariableTest.controlPitch = rxData.frame_content[8];
			GlobalVariableTest.controlThrottle = rxData.frame_content[9];
			GlobalVariableTest.realOrientation = rxData.frame_content[10];
			GlobalVariableTest.realRoll = rxData.frame_content[11];
			GlobalVariableTest.realPitch = rxData.frame_content[12];
			GlobalVariableTest.realThrottle = rxData.frame_content[13];

			GlobalVariableTest.x_MAG = DataUtil.byte2shortLowBefore(rxData.frame_content, 14);
			GlobalVariableTest.y_velocity = DataUtil.byte2shortLowBefore(rxData.frame_content, 16);
			GlobalVariableTest.versionIndex_low = rxData.frame_content[18];
			GlobalVariableTest.hoverThrottle = rxData.frame_content[19];
			GlobalVariableTest.distanceHeight_high = rxData.frame_content[20];
			GlobalVariableTest.z_MAG_low = rxData.frame_content[21];

			// Each packet 1 replaces the stored serial, also when the 5-bit serial wraps to 0.
			if (index_Serial != infoA_Serial) {
				infoA_Serial = index_Serial;
			}
			break;
		case 0x02:
			// Distance and height come from here only until a D frame has arrived; power, speed
			// and attitude below are always taken.
			if (!hadGetDroneInfoD) {

				// Uses the high byte left by the latest packet 1 or BC frame, joined with this
				// packet's byte 4: 0x01 and 0x2C give 300.
				short distance = (short) ((lastDistanceHigh & 0xff) * 256 + (rxData.frame_content[4] & 0xff));

				if (distance == lastDistance) {
				} else {
					lastDistance = distance;
					GlobalVariable.flyDistance = lastDistance;
				}

				int height = DataUtil.byte2shortLowBefore(rxData.frame_content, 0) & 0xffff;

				if (lastHeight == height) {
				} else {
					lastHeight = height;
					if (height > 20000) {
						if (height < 65535) {
							GlobalVariable.height_drone = (short) (height - 20000);
							GlobalVariableTest.isBarometer = 0;
						}
					} else {
						GlobalVariable.height_drone = (short) (height * 10);
						GlobalVariableTest.isBarometer = 1;
					}
				}
			}
			GlobalVariable.power_drone = rxData.frame_content[5];

			GlobalVariable.GPS_VELX = DataUtil.byte2shortLowBefore(rxData.frame_content, 2);
			GlobalVariableTest.distanceHeight_low = rxData.frame_content[4];
			GlobalVariable.Shaking = rxData.frame_content[6];

			GlobalVariable.gearMode = rxData.frame_content[7];

			GlobalVariable.Shock = rxData.frame_content[8];
			GlobalVariable.DroneTemp = rxData.frame_content[9];
			GlobalVariable.pitchAngle = DataUtil.byte2IntLowBefore(rxData.frame_content, 14);

			GlobalVariable.rollAngle = DataUtil.byte2IntLowBefore(rxData.frame_content, 18);
			GlobalVariableTest.AccelerationRight = DataUtil.byte2short(rxData.frame_content, 10);
			GlobalVariableTest.AccelerationBack = DataUtil.byte2short(rxData.frame_content, 12);

			if (GlobalVariable.gearMode == 3) {
				GlobalVariable.DroneFlyMode = (byte) 0;
			} else if (GlobalVariable.gearMode == 2) {
				GlobalVariable.DroneFlyMode = (byte) 1;
			}

			break;
		case 0x03:
			// Packets shorter than 22 bytes are dropped whole, because the reads below reach byte
			// 21.
			if (rxData.frame_content.length < 22) {
				return;
			}
			GlobalVariable.FlyControlV = DataUtil.byte2shortLowBefore(rxData.frame_content, 0) * 20f / 4096f;

			GlobalVariable.flyMode = rxData.frame_content[5];
			GlobalVariableTest.AccelerationDown = DataUtil.byte2shortLowBefore(rxData.frame_content, 2);
			GlobalVariableTest.currentPlanPoint = rxData.frame_content[4];
			GlobalVariableTest.AllFlyTime = DataUtil.byte2short(rxData.frame_content, 6);
			GlobalVariableTest.alarmFlag = rxData.frame_content[8];
			GlobalVariableTest.d_velocity_high = rxData.frame_content[9];
			GlobalVariableTest.y_MAG_low = rxData.frame_content[10];
			GlobalVariableTest.y_MAG_high = rxData.frame_content[11];
			GlobalVariableTest.z_MAG_high = rxData.frame_content[12];
			GlobalVariableTest.x_velocity_high = rxData.frame_content[13];

			GlobalVariableTest.versionIndex_high = rxData.frame_content[16];
			GlobalVariableTest.d_velocity_low = rxData.frame_content[19];
			GlobalVariable.xekf_VelD = appendByte(rxData.frame_content[9], rxData.frame_content[19]);
			GlobalVariableTest.GPS_velD = appendByte(rxData.frame_content[9], rxData.frame_content[19]);

			GlobalVariableTest.SetTargetHight = DataUtil.byte2short(rxData.frame_content, 14);

			GlobalVariableTest.magnetic_heading = DataUtil.byte2short(rxData.frame_content, 17);
			GlobalVariableTest.FlyTimeOnSky = DataUtil.byte2short(rxData.frame_content, 20);

			lastXelXHigh = rxData.frame_content[13];

				// versionIndex is rebuilt only when this packet shares its serial with the last
				// packet 1, so that the low byte from packet 1 and the high byte here belong to
				// the same round.
				if (infoA_Serial == index_Serial) {
					versionIndex = appendByte(rxData.frame_content[16], versionIndex_low);
				}
			
			break;
		case 0x04:
			GlobalVariableTest.gimbal_status = rxData.frame_content[0];
			GlobalVariableTest.x_velocity_low = rxData.frame_content[1];
			GlobalVariable.GPS_VELY = DataUtil.byte2shortLowBefore(rxData.frame_content, 2);

			if (infoA_Serial == index_Serial) {
				// High byte from packet 3's byte 13, low byte from this packet's byte 1, as in BC.
				GlobalVariable.xekf_VelX = appendByte(lastXelXHigh, rxData.frame_content[1]);

				// The version word at bytes 4..5 goes to version_code and, chosen by versionIndex,
				// to one version field; indices without a case, such as 6, update only
				// version_code.
				short v =DataUtil.byte2short(rxData.frame_content, 4);
				GlobalVariable.version_code =v;
				switch (versionIndex) {
				case 0:
					GlobalVariable.flyVersion = v;
					break;
				case 1:
					GlobalVariable.insertVersion = v;
					break;
				case 2:
					GlobalVariable.CSVersion = v;
					break;
				case 3:
					GlobalVariable.CEVersion = v;
					break;
				case 4:
					GlobalVariable.UltrasonicVersion = v;
					break;
				case 5:
					GlobalVariable.OpticalFlowVersion = v;
					break;
				case 7:
					GlobalVariable.EISVersion = v;
					break;
				case 8:
					GlobalVariable.faceVersion = v;
					break;
				case 9:
					GlobalVariable.trackVersion = v;
					break;
				default:
					break;
				}
				if (versionIndex % 3 == 0) {
					GlobalVariable.GPSQuality = gpsQuality;
				}

			}
			break;
		default:
			break;
		}

		return;

	}

	private void getFlyState() {
		switch (GlobalVariable.droneFlyState) {
		case (byte) 0x00:

			break;

		case (byte) 0x01:
			break;

		case (byte) 0x03:
			if (!GlobalVariable.planeHadLock) {

			} else {
			}
			break;

		case (byte) 0xFF:

			break;

		default:
			break;
		}

	}
	
	/**
	 * Joins two bytes into a 16-bit value, masking each with 0xff so that a negative low byte
	 * cannot sign-extend over the high byte: high 0x01 and low 0x80 give 0x0180 = 384, and high
	 * 0xFF and low 0x38 give 0xFF38, which the short cast turns into -200.
	 */
	private short appendByte(byte high, byte low) {

		int v1 = high & 0xff;
		v1 = v1 << 8;

		int v2 = low & 0xff;
		short v = (short) (v1 | v2);

		return v;

	}

}
