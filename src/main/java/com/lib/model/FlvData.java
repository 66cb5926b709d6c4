package com.lib.model;

/**
 * One queued packet: its data and its media type (MediaType.getKey()).
 */
public class FlvData {
  public byte[] data;
  public int type;
}
