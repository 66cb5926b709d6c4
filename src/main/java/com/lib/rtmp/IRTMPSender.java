/*
 * Contract for an RTMP pusher: connect to a URL, queue encoded video and audio, start or pause
 * pushing, read send rates, close, and report connection events to the listener that was set.
 */
package com.lib.rtmp;

import java.util.List;

public interface IRTMPSender {
  /*连接流媒体服务器*/
  void connectRTMP(String rtmpUrl);

  /*连接流媒体服务器*/
  void connectRTMP(String rtmpUrl, boolean isReconnectRequest);

  /*发送音视频数据*/
  void sendVideoData(byte[] data, int length);

  void sendAudioData(byte[] data, int length);

  /*获取发送帧率*/
  float getSendFrameRate();

  int getTotalSpeed();

  int getVideoSpeed();

  int getAudioSpeed();

  /*设置sps和pps*/
  void setSpsAndPps(List<byte[]> spsAndPps);

  /*开始和暂停推流*/
  void startPush();

  void pausePush();

  /*断开流媒体连接*/
  void close();

  void onDestroy();

  /*Rtmp消息监听*/
  void setOnRTMPSenderListener(OnRTMPSenderListener onRTMPSenderListener);

  void removeOnRTMPSenderListener();

  /**
   * In ARTMPSender, callbacks can arrive on the timer thread or on worker threads.
   */
  interface OnRTMPSenderListener {
    void onConnectSucceed();
    void onConnectFailed();
    void onSendError(int error);
    void onDisconnect();
    void onReConnect(boolean isSucceed);
  }

    /**
     * Allows automatic reconnects again after the retry limit has turned them off.
     */
    void connectByUser();
}
