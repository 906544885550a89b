package com.landetia.wx.common.client.time;

/**
 * A timer that runs its work repeatedly until cancelled.
 */
public interface WxTimer {

    void cancel();

    void scheduleRepeating(int periodMillis);
}
