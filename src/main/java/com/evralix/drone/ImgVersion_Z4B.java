package com.evralix.drone;

/**
 * The Z4B image link's versions.
 */
public class ImgVersion_Z4B {

    private String baseBandVersion;
    private String firmwareVersion;
    private String mcu2_version;

    public String getBaseBandVersion() { return baseBandVersion; }
    public void setBaseBandVersion(String baseBandVersion) { this.baseBandVersion = baseBandVersion; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getMcu2_version() { return mcu2_version; }
    public void setMcu2_version(String mcu2_version) { this.mcu2_version = mcu2_version; }
}
