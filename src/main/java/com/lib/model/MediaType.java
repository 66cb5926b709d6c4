package com.lib.model;

/**
 * The RTMP message type of a packet: 9 video, 8 audio.
 */
public enum MediaType {
  VIDEO_TYPE(9),
  AUDIO_TYPE(8);

  private final int key;

  MediaType(int key) {
    this.key = key;
  }

  public int getKey() {
    return key;
  }
}
