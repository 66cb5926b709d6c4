/*
 * count tallies frames; once a second or more has passed since the period began, it sets fps for
 * that period and starts a new one: 30 frames over 1200 ms give 25. getFps returns the last
 * finished period's value.
 */
package com.lib.core;

/**
 * Frames per second, measured over periods of at least one second.
 */
public class RESFrameRateMeter {
  private static final long PERIOD = 1000;
  private long periodStart = System.currentTimeMillis();
  private int count;
  private float fps;

  public synchronized void count() {
    count++;
    long now = System.currentTimeMillis();
    if (now - periodStart >= PERIOD) {
      fps = count * 1000f / (now - periodStart);
      count = 0;
      periodStart = now;
    }
  }

  public synchronized float getFps() {
    return fps;
  }

  public synchronized void reSet() {
    count = 0;
    fps = 0;
    periodStart = System.currentTimeMillis();
  }
}
