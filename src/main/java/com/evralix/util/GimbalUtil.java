/*
 * Translates a one-byte gimbal type code into a GimbalType constant or a text label, and turns a
 * GimbalType into a label. It also answers two yes/no checks: whether the shared
 * GlobalVariable.gimbalType is one of six constants, and whether a byte id is 29, 32 or 33. All
 * members are static, and only hadImagingPod reads shared state. The byte-to-constant and
 * byte-to-label tables are kept separately, so adding a code means editing each switch that should
 * know it.
 */
package com.evralix.util;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.drone.GimbalType;

public class GimbalUtil {
	/**
	 * Never returns null, because any code not listed falls to ByrdT_None_Zoom. Some codes share a
	 * constant (8 and 24, 9 and 22), so the constant cannot be turned back into a unique code.
	 */
	public static GimbalType getGimbalType(byte type) {
		GimbalType gimbalType;
		switch (type) {
			case 20:
				gimbalType = GimbalType.ByrT_8k;
				break;
			case 26:
				gimbalType = GimbalType.ByrT_IR_1K;
				break;
			case 2:
				gimbalType = GimbalType.ByrdT_4k;
				break;
			case 5:
				gimbalType = GimbalType.ByrdT_GTIR800;
				break;
			case 12:
				gimbalType = GimbalType.ByrdT_35X_Zoom;
				break;
			case 4:
				gimbalType = GimbalType.ByrdT_30X_Zoom;
				break;
			case 23:
				gimbalType = GimbalType.ByrdT_10X_Zoom;
				break;
			case 3:
				gimbalType = GimbalType.ByrdT_10X_C_Zoom;
				break;
			case 6:
				gimbalType = GimbalType.ByrdT_TMS;
				break;
			case 15:
				gimbalType =GimbalType.ByrdT_4kc;
				break;
			// Both 8 and 24 resolve to ByrdT_Loudspeaker; 9 and 22 likewise both give
			// ByrdT_Searchlight.
			case 8:
			case 24:
				gimbalType = GimbalType.ByrdT_Loudspeaker;
				break;
			case 9:
			case 22:
				gimbalType = GimbalType.ByrdT_Searchlight;
				break;
			case 10:
				gimbalType = GimbalType.ByrdT_Gas_Detector;
				break;
			case 28:
				gimbalType =  GimbalType.Small_Double_Light;
				break;
			case 30:
				gimbalType = GimbalType.GIMBAL_8KC;
				break;
			case 31:
				gimbalType = GimbalType.GIMBAL_FOUR_LIGHT;
				break;
			case 35:
				gimbalType =  GimbalType.FIVE_LENS_PTZ;
				break;
			// Covers 0, negative bytes and every unlisted code, for example 33, which this switch
			// does not list.
			default:
				gimbalType = GimbalType.ByrdT_None_Zoom;
		}
		return gimbalType;
	}

	/**
	 * Returns null for any code not listed, so callers must check before using the label. Several
	 * codes share a label, for example 20 and 30 both give "8K", and 4 and 11 both give "30X".
	 */
	public static String getGimbalTypeName(byte type){
		String gimbalType = null;
		switch (type) {
			case 20:
				gimbalType = "8K";
				break;
			case 26:
				gimbalType = "PDL-1K";
				break;
			case 28:
				gimbalType = "PDL";
				break;
			case 33:
				gimbalType = "PDR01";
				break;
			case 30:
				gimbalType = "8K";
				break;
			case 2:
				gimbalType = "4K";
				break;
			case 5:
				gimbalType = "IR800";
				break;
			case 12:
				gimbalType = "35X";
				break;
			case 4:
			case 11:
				gimbalType = "30X";
				break;
			case 23:
				gimbalType = "10X";
				break;
			case 3:
				gimbalType = "10XC";
				break;
			case 6:
				gimbalType = "TMS";
				break;
			case 15:
				gimbalType = "4KC";
				break;
			case 29:
				gimbalType = "MP130";
				break;
			case 8:
				gimbalType = "Loudspeaker";
				break;
			case 9:
				gimbalType = "Searchlight";
				break;
			case 10:
				gimbalType = "Gas_Detector";
				break;
			case 32:
				gimbalType = "PFL01";
				break;
			case 31:
				gimbalType = "PFL ONE";
				break;
			case 35:
				gimbalType = "PFL05";
				break;
			// The variable keeps its initial null here.
			default:
				break;
		}
		return gimbalType;
	}

	/**
	 * Switching on a null enum throws NullPointerException, so the argument must be set. Constants
	 * not listed, including ByrdT_None_Zoom, yield "NoneZoom". Labels can differ from
	 * getGimbalTypeName, for example ByrT_8k gives "8KA" here but code 20 gives "8K" there.
	 */
	public static String getGimbalTypeNameNew(GimbalType type) {
		String gimbalType = "";
		switch (type) {
			case ByrT_8k:
				gimbalType = "8KA";
				break;
			case GIMBAL_8KC:
				gimbalType = "8KC";
				break;
			case ByrT_IR_1K:
				gimbalType = "IR_1K";
				break;
			case Small_Double_Light:
				gimbalType = "PDL";
				break;
			case ByrdT_GTIR800:
				gimbalType = "IR800";
				break;
			case ByrdT_10X_Zoom:
				gimbalType = "10X";
				break;
			case ByrdT_10X_C_Zoom:
				gimbalType = "10XC";
				break;
			case ByrdT_30X_Zoom:
				gimbalType = "30X";
				break;
			case ByrdT_35X_Zoom:
				gimbalType = "35X";
				break;
			case ByrdT_4k:
				gimbalType = "4k";
				break;
			case ByrdT_4kc:
				gimbalType = "4KC";
				break;
			case ByrdT_TMS:
				gimbalType = "TMS";
				break;
			case ByrdT_Loudspeaker:
				gimbalType = "Loudspeaker";
				break;
			case ByrdT_Searchlight:
				gimbalType = "Searchlight";
				break;
			case ByrdT_Gas_Detector:
				gimbalType = "Gas_Detector";
				break;
			case FIVE_LENS_PTZ:
				gimbalType = "PFL05";
				break;
			case GIMBAL_FOUR_LIGHT:
				gimbalType = "QL1";
				break;
			default:
				gimbalType = "NoneZoom";
				break;
		}
		return gimbalType;
	}

	/**
	 * Depends on whatever was last assigned to the shared GlobalVariable.gimbalType, so the answer
	 * can change between calls. It is true only for the six constants listed.
	 */
	public static boolean hadImagingPod() {
		if(GlobalVariable.gimbalType == GimbalType.GIMBAL_8KC
				|| GlobalVariable.gimbalType == GimbalType.ByrT_8k
				|| GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K
				|| GlobalVariable.gimbalType == GimbalType.GIMBAL_FOUR_LIGHT
				|| GlobalVariable.gimbalType == GimbalType.ByrdT_TMS
				|| GlobalVariable.gimbalType == GimbalType.Small_Double_Light
		){
			return true;
		}else
			return false;
	}

	/**
	 * True only for ids 29, 33 and 32, which getGimbalTypeName labels "MP130", "PDR01" and
	 * "PFL01". getGimbalType maps all three to ByrdT_None_Zoom.
	 */
	public static boolean isAssistantPod(byte frameSrcComID){
		 if(frameSrcComID == 29
				 || frameSrcComID == 33
				 || frameSrcComID == 32){
			return true;
		}else
		 return false;
	}
}
