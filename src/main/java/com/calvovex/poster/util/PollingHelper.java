/*
 * A single-method callback that is handed one long value through getNewestTime.
 */
package com.calvovex.poster.util;

public interface PollingHelper {
    void getNewestTime(long newestTime);
}
