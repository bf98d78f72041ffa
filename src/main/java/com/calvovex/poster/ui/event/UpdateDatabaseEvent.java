/*
 * Pairs a finished flag with a name string in one mutable value object.
 */
package com.calvovex.poster.ui.event;

public class UpdateDatabaseEvent {
    public boolean isFinish;
    public String apiName;
    public UpdateDatabaseEvent(boolean isFinish, String apiName) {
        this.isFinish = isFinish;
        this.apiName = apiName;
    }
}
