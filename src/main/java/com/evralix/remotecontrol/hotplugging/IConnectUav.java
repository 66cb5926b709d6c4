/*
 * Contract for filling in the shared HTTP, UDP and FTP connection settings.
 */
package com.evralix.remotecontrol.hotplugging;

public interface IConnectUav {
    void setConnectInfo();
    void setHttpInfo();
    void setUdpInfo();
    void setFtpInfo();
}
