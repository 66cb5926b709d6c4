package com.evralix.drone;

/**
 * The gimbal (camera pod) on the aircraft.
 */
public enum GimbalType {
    O2Plan,
    ByrdT_4k,
    ByrdT_4kc,
    ByrdT_10X_Zoom,
    ByrdT_10X_C_Zoom,
    ByrdT_30X_Zoom,
    ByrdT_35X_Zoom,
    ByrdT_EnWei_Zoom,
    ByrdT_GTIR800,
    ByrdT_TMS,
    ByrdT_Loudspeaker,
    ByrdT_Searchlight,
    ByrdT_Gas_Detector,
    ByrdT_None_Zoom,
    ByrT_8k,
    ByrT_IR_1K,
    Small_Double_Light,
    GIMBAL_8KC,
    GIMBAL_FOUR_LIGHT,
    FIVE_LENS_PTZ
}
