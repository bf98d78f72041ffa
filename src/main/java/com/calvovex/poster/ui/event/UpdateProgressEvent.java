/*
 * Holds a progress value together with the id, shoot id and view position it belongs to.
 */
package com.calvovex.poster.ui.event;

public class UpdateProgressEvent {
    public int id;
    public int progress;
    public String shootId;
    public int viewPosition;

    public UpdateProgressEvent(int id, int progress, String shootId, int viewPosition) {
        this.id = id;
        this.progress = progress;
        this.shootId = shootId;
        this.viewPosition = viewPosition;
    }

    /**
     * Sets only progress; the other fields stay 0 or null.
     */
    public UpdateProgressEvent(int progress) {
        this.progress = progress;
    }
}
