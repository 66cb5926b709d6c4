package com.lib.model;

/**
 * How RtmpPack packs the H.264 data for the live service.
 */
public enum LiveType {
  WEIBO_LIVE,
  DOUYU_LIVE
}
