package com.lib.rtmp;

import android.util.Log;

import com.lib.model.FlvData;
import com.lib.model.LiveType;
import com.lib.model.MediaType;

/**
 * Sends through the native RtmpClient, using the WEIBO_LIVE packing rules. Every use of the
 * native handle holds this sender's lock, so a close never frees it under a write.
 */
public class CustomRTMPSender extends ARTMPSender implements IRTMPSender {
  private long mJniRtmpPointer = 0;
  private byte[] mAudioHeader;

  public CustomRTMPSender() {
    mRtmpPack.setLiveType(LiveType.WEIBO_LIVE);
  }

  @Override
  public void connectRTMP(String rtmpUrl) {
    connectRTMP(rtmpUrl, false);
  }

  @Override
  public void connectRTMP(String rtmpUrl, boolean isReconnectRequest) {
    mRtmpUrl = rtmpUrl;
    Log.d("test", "test connectRTMP: " + mRtmpUrl + " reconnect: " + isReconnectRequest);

    // The connect runs on its own thread, and its result arrives only through the listener.
    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (CustomRTMPSender.this) {
          // a reconnect replaces the handle of the link that went down
          if (mJniRtmpPointer != 0)
            RtmpClient.close(mJniRtmpPointer);
          mJniRtmpPointer = RtmpClient.open(mRtmpUrl, true);
        }
        sendFrameRateMeter.reSet(); //重新统计发送帧率
        int openResult = (mJniRtmpPointer == 0) ? 1: 0;
        // A new connection must receive the decoder headers again before any frame data, so on a
        // reconnect they go out before the link is marked up and frames are queued again.
        if (openResult == 0 && isReconnectRequest) {
          sendVideoHeader(); //发送头信息
          sendAudioHeader();
        }
        if (openResult == 0)
          isConnected = true;
        isReconnect = isReconnectRequest;

        // Without a listener it returns here, so a first connect does not start pushing.
        if (mOnRTMPSenderListener == null) return;
        if (!isReconnectRequest) {
          if (isConnected) {
            startPush(); //需要开启推流啊
            mOnRTMPSenderListener.onConnectSucceed();
          } else {
            mOnRTMPSenderListener.onConnectFailed();
          }
        } else {
          // 如果是重连
          if (isConnected) {
            mReConnectTime = 0; //重新置0
            mOnRTMPSenderListener.onReConnect(true); //发送重连成功
          }
        }
      }
    }).start();
  }

  /**
   * Drain loop. poll() does not wait, so the loop spins while the queue is empty. Packets taken
   * while disconnected are dropped.
   */
  @Override
  public void startPush() {
    isStartPush = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (isStartPush) {
          FlvData flvData = mWaitQueue.poll();
          if (flvData == null)     continue;
          if (isConnected) {
            int p = 0;
            // Timestamps are milliseconds since the first packet written, which itself gets 0.
            if (mLastTime == 0 ) {
              mLastTime = System.currentTimeMillis();
            } else {
              p = (int) (System.currentTimeMillis() - mLastTime);
            }

            byte[] body;
            if (flvData.type == MediaType.VIDEO_TYPE.getKey()) {
              body = mRtmpPack.getVideoBody(flvData.data);
            } else {
              // The first audio packet seen is kept and resent as the audio header after every
              // reconnect.
              if (mAudioHeader == null) {
                mAudioHeader = flvData.data;
              }
              body = mRtmpPack.getAudioBody(flvData.data);
            }

            // Stays -1 when there is no native handle, so that case counts as a write failure.
            int t = -1; // 0表示成功
            if (body != null
              && body.length > 0) {
              synchronized (CustomRTMPSender.this) {
                if (CustomRTMPSender.this.mJniRtmpPointer != 0) {
                  t = RtmpClient.write(mJniRtmpPointer, body,
                    body.length, flvData.type, p);
                }
              }
              if (t == 0) {
                // Any success resets the count, so only consecutive failures lead to a disconnect.
                mPushErrorTime = 0;
                if (flvData.type == MediaType.VIDEO_TYPE.getKey()) {
                  videoByteSpeedometer.gain(body.length);
                  sendFrameRateMeter.count();
                } else {
                  audioByteSpeedometer.gain(body.length);
                }
              } else {
                mPushErrorTime ++;
                // After 11 consecutive failures the link is marked down and the reconnect timer
                // takes over. onSendError then reports 0.
                if (mPushErrorTime > MAX_PUSH_ERROR_TIME) {
                  //连续错误超过10次，视为断线，交由定时器重连
                  mPushErrorTime = 0;
                  isConnected = false; // 关闭连接
                  if (mOnRTMPSenderListener != null)
                    mOnRTMPSenderListener.onDisconnect();
                }

                if (mOnRTMPSenderListener != null)
                  mOnRTMPSenderListener.onSendError(mPushErrorTime);
              }
            }

          } // end isConnected
        } // end while
      } // end run
    }).start();
  }

  @Override
  protected void reConnect() {
    connectRTMP(mRtmpUrl, true);
  }

  @Override
  public void pausePush() {
    isStartPush = false;
  }

  @Override
  public void close() {
    super.close();
    // Stops the drain loop first, before the native handle is closed.
    pausePush(); //先暂停推流
    isConnected = false;
    // also when the link was already marked down, and only once a write in progress is done
    synchronized (this) {
      if (mJniRtmpPointer != 0)
        RtmpClient.close(mJniRtmpPointer);
      mJniRtmpPointer = 0;
    }
  }

  @Override
  protected synchronized void sendVideoHeader() {
    byte[] header = mRtmpPack.getVideoHeader(mSpsPpsList);
    if (mJniRtmpPointer != 0) {
      if (header != null && header.length > 0) {
        RtmpClient.write(mJniRtmpPointer,
          header, header.length,
          MediaType.VIDEO_TYPE.getKey(), 0);
        isFirst = false;
      }
    }
  }

  private synchronized void sendAudioHeader() {
    if (mJniRtmpPointer != 0) {
      if (mAudioHeader != null && mAudioHeader.length > 0) {
        RtmpClient.write(mJniRtmpPointer,
          mAudioHeader, mAudioHeader.length,
          MediaType.AUDIO_TYPE.getKey(), 0);
      }
    }
  }
}
