package com.evralix.remotecontrol.hotplugging;

import com.evralix.remotecontrol.model.GDUComment;

public class UsbConnectImp implements IConnectUav {

    @Override
    public void setConnectInfo() {
        // Each setter writes its own separate static fields, so the order of these calls does not
        // matter.
        setHttpInfo();
        setUdpInfo();
        setFtpInfo();
    }

    @Override
    public void setHttpInfo() {
        GDUComment.httpHost = "http://127.0.0.1:7068";
        GDUComment.urlPic = "http://127.0.0.1:7068/uav.cgi?op=select&type=pic&startPos=1";
        // The URL ends with startPos= and takes a position appended to it; appending 1 yields the
        // same string as urlPic.
        GDUComment.urlPicPage = "http://127.0.0.1:7068/uav.cgi?op=select&type=pic&startPos=";
        GDUComment.picDelete = "http://127.0.0.1:7068/uav.cgi?op=delete&type=pic&name=";
        GDUComment.videoDelete = "http://127.0.0.1:7068/uav.cgi?op=delete&type=video&name=";
        GDUComment.urlVideo = "http://127.0.0.1:7068/uav.cgi?op=select&type=video&startPos=1";
        GDUComment.urlVideoPage = "http://127.0.0.1:7068/uav.cgi?op=select&type=video&startPos=";
    }

    @Override
    public void setUdpInfo() {
        GDUComment.udpIp = "127.0.0.1";
        GDUComment.udpPort = 7088;
    }

    @Override
    public void setFtpInfo() {
        GDUComment.ftpIp = "127.0.0.1";
        GDUComment.ftpPort = 7008;
    }
}
