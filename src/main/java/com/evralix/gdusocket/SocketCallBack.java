package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.GduFrame;

/**
 * The answer to one sent frame, or a cyclic frame of a command. code 0 = the aircraft answered;
 * otherwise the frame is null (-1 no answer in time, -4 no link).
 */
public interface SocketCallBack {
    void callBack(byte code, GduFrame frame);
}
