/*
 * Base for RTMP senders: producers call sendVideoData and sendAudioData, which put FlvData into a
 * bounded deque only while connected. A subclass drains that deque, writes the data out and feeds
 * the speed and frame-rate meters that the getters read. A timer started in the constructor checks
 * once per second and calls the subclass's reConnect while pushing is on and the link is down,
 * until the retry limit switches retries off. The flags are plain fields shared by the caller, the
 * timer thread and subclass threads.
 */
package com.lib.rtmp;

import android.util.Log;

import com.lib.core.RESByteSpeedometer;
import com.lib.core.RESFrameRateMeter;
import com.lib.model.FlvData;
import com.lib.model.MediaType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class ARTMPSender implements IRTMPSender {
  // 每3秒周期性检测带宽计算码率
  protected final static int TIMEGRANULARITY = 3000;

  protected RESFrameRateMeter sendFrameRateMeter;//发送帧率
  protected List<byte[]> mSpsPpsList;

  protected RESByteSpeedometer videoByteSpeedometer;
  protected RESByteSpeedometer audioByteSpeedometer;

  protected static final int MAX_PUSH_ERROR_TIME = 10;

  /**
   * Capacity of the wait queue; isFull compares against the same number.
   */
  protected static final int MAX_QUEUE_NUM = 9000;

  /**
   * The subclass clears this once a video header has actually been written, so sendVideoData sends
   * the header ahead of the first queued frame.
   */
  protected boolean isFirst = true;
  protected String mRtmpUrl;
  protected int mPushErrorTime;
  protected long mLastTime = 0; //时间戳控制
  /**
   * Counts timer ticks spent disconnected and is reset once it passes MAX_RECONNECT_TIME.
   */
  protected int mReConnectTime;
  protected static final int MAX_RECONNECT_TIME = 10;
  protected boolean isConnected;
  protected boolean isStartPush;
  protected boolean isReconnect;
  protected Timer mReconnectTimer;

  protected BlockingQueue<FlvData> mWaitQueue;
  protected RtmpPack mRtmpPack;
  protected OnRTMPSenderListener mOnRTMPSenderListener;

  public ARTMPSender() {
    mRtmpPack = new RtmpPack();
    mWaitQueue = new LinkedBlockingDeque<>(MAX_QUEUE_NUM);
    videoByteSpeedometer = new RESByteSpeedometer(TIMEGRANULARITY);
    audioByteSpeedometer = new RESByteSpeedometer(TIMEGRANULARITY);
    sendFrameRateMeter = new RESFrameRateMeter();
    // The timer's thread runs from construction on, so onDestroy must be called to stop it.
    startReconnectTimer();
  }

  @Override
  public void sendVideoData(byte[] data, int length) {
    // A full queue drops the frame instead of blocking, and frames that arrive while disconnected
    // are dropped as well.
    if (isFull()) return;
    if (isFirst && isConnected) {
      sendVideoHeader();
    }

    if (isConnected) {
      // Only the first length bytes are copied, so the queued frame does not share the caller's
      // buffer.
      byte[] temp = new byte[length];
      FlvData flvData = new FlvData();
      System.arraycopy(data, 0, temp, 0, length);
      flvData.data = temp;
      flvData.type = MediaType.VIDEO_TYPE.getKey();
      mWaitQueue.add(flvData);
    }
  }

  protected abstract void sendVideoHeader();

  protected abstract void reConnect();

  @Override
  public void sendAudioData(byte[] data, int length) {
    if (isFull()) return;
    if (isConnected) {
      FlvData flvData = new FlvData();
      // The caller's array is queued as given, without a copy.
      flvData.data = data;
      flvData.type = MediaType.AUDIO_TYPE.getKey();
      mWaitQueue.add(flvData);
    }
  }

  @Override
  public void setOnRTMPSenderListener(OnRTMPSenderListener onRTMPSenderListener) {
    mOnRTMPSenderListener = onRTMPSenderListener;
  }

  @Override
  public float getSendFrameRate() {
    return sendFrameRateMeter.getFps();
  }

  @Override
  public int getTotalSpeed() {
    return getVideoSpeed() + getAudioSpeed();
  }

  @Override
  public int getVideoSpeed() {
    return videoByteSpeedometer.getSpeed();
  }

  @Override
  public int getAudioSpeed() {
    return audioByteSpeedometer.getSpeed();
  }

  @Override
  public void setSpsAndPps(List<byte[]> spsAndPps) {
    mSpsPpsList = spsAndPps;
  }

  @Override
  public void close() {
    isCanReconnect = true; //下次可以重连
  }

  @Override
  public void onDestroy() {
    if (mReconnectTimer != null) {
      mReconnectTimer.cancel();
      mReconnectTimer = null;
    }
  }


  @Override
  public void removeOnRTMPSenderListener() {
    this.mOnRTMPSenderListener = null;
  }


  protected boolean isFull() {
    // LinkedBlockingDeque.add throws IllegalStateException at capacity, so the send methods check
    // this first.
    if (mWaitQueue.size() >= MAX_QUEUE_NUM) {
      return true;
    }
    return false;
  }

  /**
   * The timer clears this after too many failed ticks; close and connectByUser set it again.
   */
  boolean isCanReconnect = true;

  protected void startReconnectTimer() {
    mReconnectTimer = new Timer();
    mReconnectTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Ticks count only while pushing has started and the link is down: ticks 1 to 10 each call
        // reConnect if it is allowed, and tick 11 resets the count, stops retries and reports
        // onReConnect(false).
        if (!isConnected && isStartPush) {
          mReConnectTime++;
          if (mReConnectTime > MAX_RECONNECT_TIME) {
            mReConnectTime = 0;
            isCanReconnect = false; //暂时关闭重连
            if (mOnRTMPSenderListener != null)
              mOnRTMPSenderListener.onReConnect(false);
          } else if (isCanReconnect) {
            reConnect();
          }
        }
      }
    },1000,1000);
  }

  @Override
  public void connectByUser() {
    isCanReconnect = true;
  }

  public void logData(byte[] bytes, String type) {
    StringBuilder sb = new StringBuilder();
    for (byte aByte: bytes) {
      // Each byte is printed as a signed value, so 0xFF appears as -1.
      sb.append((int)aByte).append(",");
    }
    Log.d("test", "test " + type + " " + sb.toString());
  }
}
