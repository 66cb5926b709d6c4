package com.evralix.gdusocketmodel;

/**
 * The kind of RC on the USB port, told apart by the model its accessory reports.
 */
public enum RCUSBType {
    /** The model SagaAccessory checks for. */
    RC_SAGA("AR8020"),
    RC_Z4B("Z4B"),
    /** The older RC that the o2_plus AccessoryEngine serves; it reports no model of its own. */
    RC_O2PLUS_OLD("");

    private final String modelStr;

    RCUSBType(String modelStr) {
        this.modelStr = modelStr;
    }

    public String getModelStr() {
        return modelStr;
    }
}
