/*
 * Callback that receives a version string as its single argument.
 */
package com.evralix.remotecontrol.usb.saga;

public interface OnGetCOMII_VersionListener {
    void onGetCOMII_Version(String version);
}
