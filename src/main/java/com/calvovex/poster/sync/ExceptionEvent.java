package com.calvovex.poster.sync;

/**
 * Posted sticky when a sync request fails.
 */
public class ExceptionEvent {
    public String errMessage;

    public ExceptionEvent(String errMessage) {
        this.errMessage = errMessage;
    }
}
