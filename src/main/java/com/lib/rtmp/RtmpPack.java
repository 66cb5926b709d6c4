/*
 * Wraps H.264 and audio data in the FLV tag bodies that the RTMP writer sends, choosing the layout
 * by live type. DOUYU_LIVE passes video through unchanged and strips the first two bytes of audio.
 * Every other type, including an unset one, builds an AVC sequence header from SPS and PPS and
 * length-prefixed NALU bodies.
 */
package com.lib.rtmp;

import com.lib.model.LiveType;

import java.util.List;

/**
 * 为视频头和视频数据加上头信息
 */
public class RtmpPack {

  //直播的类型
  private LiveType mCurrentType;

  public void setLiveType(LiveType liveType) {
    mCurrentType = liveType;
  }

  public byte[] getVideoBody(byte[] rawData) {
    if (mCurrentType != LiveType.DOUYU_LIVE) {
      return getWeiboVideoBody(rawData);
    }
    return getDouYuVideoBody(rawData);
  }

  public byte[] getVideoHeader(List<byte[]> spsPps) {
    if (mCurrentType != LiveType.DOUYU_LIVE) {
      return getWeiboVideoHeader(spsPps);
    }
    return getDouYuVideoHeader(spsPps);
  }

  public byte[] getAudioBody(byte[] bytes) {
    //需要去掉最前面两个字节
    if (mCurrentType != LiveType.DOUYU_LIVE) {
      return bytes;
    }
    // The input must hold at least two bytes, or the array size would be negative.
    byte[] body = new byte[bytes.length - 2];
    System.arraycopy(bytes, 2, body, 0, bytes.length - 2);
    return body;
  }

  public byte[] getAudioHeader() {
    // Always null; no audio header is built here.
    return null;
  }

  private byte[] getDouYuVideoBody(byte[] rawData) {
    return rawData; //没加视频头 和 视频尾
  }

  private byte[] getWeiboVideoBody(byte[] rawH264) {
    if (rawH264 == null) return rawH264;

    int len = rawH264.length;
    if (len == 0) return rawH264;

    // 判断是否是关键帧(NAL类型5), 跳过4字节起始码, 取第5个字节
    boolean isKeyFrame = (rawH264[4] & 0x1f) == 0x05;
    // Index 4 assumes a four-byte start code, so a frame needs at least five bytes.
    int index = 0;
    byte[] body = new byte[len + 9];//增加九个头字节
    if (isKeyFrame) {
      // 0x17 and 0x27 combine the frame type (1 for key, 2 for inter) with codec id 7.
      body[index++] = 0x17;
    } else {
      body[index++] = 0x27;
    }
    // AVC packet type 1 marks NALU data, followed by a three-byte composition time of zero.
    body[index++] = 0x01;
    body[index++] = 0x00;
    body[index++] = 0x00;
    body[index++] = 0x00;
    // Big-endian length of the whole input with its start code: 1000 bytes gives 00 00 03 E8 and a
    // 1009-byte body.
    body[index++] = (byte)((len >> 24) & 0xFF);
    body[index++] = (byte)((len >> 16) & 0xFF);
    body[index++] = (byte)((len >> 8) & 0xFF);
    body[index++] = (byte)(len & 0xFF);
    // 接下来RTMP Body的部分内容和H264的帧数据内容完全相同
    System.arraycopy(rawH264, 0, body, index, len);
    return body;
  }

  private byte[] getDouYuVideoHeader(List<byte[]> spsPpsList) {
    // The raw SPS and then the PPS, joined as given with their start codes.
    byte[] rsps = spsPpsList.get(0);
    byte[] rpps = spsPpsList.get(1);
    byte[] spsPps = new byte[rsps.length + rpps.length];
    System.arraycopy(rsps, 0, spsPps, 0, rsps.length);
    System.arraycopy(rpps, 0, spsPps, rsps.length, rpps.length);
    return spsPps;
  }

  private byte[] getWeiboVideoHeader(List<byte[]> spsPpsList) {
    //首先去掉sps和pps的起始位 0x00 0x00 0x00 0x01
    byte[] rsps = spsPpsList.get(0);
    // The SPS needs at least eight raw bytes so that sps[1] to sps[3] exist after the four-byte
    // strip.
    byte[] sps = new byte[rsps.length - 4];
    System.arraycopy(rsps, 4, sps, 0, rsps.length - 4);
    byte[] rpps = spsPpsList.get(1);
    byte[] pps = new byte[rpps.length - 4];
    System.arraycopy(rpps, 4, pps, 0, rpps.length - 4);

    int sps_len = sps.length;
    int pps_len = pps.length;
    // The 16 fixed bytes are five tag bytes, the version, three profile bytes, 0xff, 0xe1, two
    // length bytes, the PPS count and two more length bytes; a 14-byte SPS and an 8-byte PPS give
    // 10 + 4 + 16 = 30.
    int body_len = 16 +  sps_len + pps_len;
    byte[] body = new byte[body_len];

    int index = 0;
    body[index++] = 0x17;
    // Packet type 0 marks a sequence header, followed by three zero composition-time bytes.
    body[index++] = 0x00;
    body[index++] = 0x00;
    body[index++] = 0x00;
    body[index++] = 0x00;
    // Configuration version 1, then profile, compatibility and level copied from the SPS bytes
    // after its NAL header byte.
    body[index++] = 0x01;
    body[index++] = sps[1];
    body[index++] = sps[2];
    body[index++] = sps[3];
    // 0xff sets four-byte NALU lengths, matching the length field of the frame bodies; 0xe1
    // declares one SPS.
    body[index++] = (byte) 0xff;
    body[index++] = (byte) 0xe1;
    body[index++] = (byte)((sps_len >> 8) & 0xff);
    body[index++] = (byte)(sps_len & 0xff);
    for(int i=0;i<sps_len;i++){
      body[index++] = sps[i];
    }
    // One PPS follows.
    body[index++] = 0x01;
    body[index++] = (byte)((pps_len >> 8) & 0xff);
    body[index++] = (byte)(pps_len & 0xff);
    for (int i = 0; i < pps_len; i++) {
      body[index++] = pps[i];
    }
    return body;
  }
}
