package com.calvovex.poster.ui;

/**
 * An event that carries one message between screens.
 */
public class SimpleEvent {
    public String eventMessage;

    public SimpleEvent(String eventMessage) {
        this.eventMessage = eventMessage;
    }
}
