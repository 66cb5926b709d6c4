/*
 * Queues each gain as a (time, bytes) pair and keeps a running total; drop removes pairs older
 * than timeGranularity, and getSpeed scales what remains to one second, e.g. 500 bytes in a 2000
 * ms window gives 250.
 */
package com.lib.core;

import java.util.ArrayDeque;

/**
 * Bytes per second over the last timeGranularity milliseconds.
 */
public class RESByteSpeedometer {
  private final int timeGranularity;
  private final ArrayDeque<long[]> gains = new ArrayDeque<>();
  private long total;

  public RESByteSpeedometer(int timeGranularity) {
    this.timeGranularity = timeGranularity;
  }

  public synchronized void gain(int bytes) {
    gains.add(new long[]{System.currentTimeMillis(), bytes});
    total += bytes;
    drop(System.currentTimeMillis());
  }

  public synchronized int getSpeed() {
    drop(System.currentTimeMillis());
    return (int) (total * 1000 / timeGranularity);
  }

  private void drop(long now) {
    while (!gains.isEmpty() && now - gains.peek()[0] > timeGranularity)
      total -= gains.poll()[1];
  }
}
