/*
 * Bundles a processing outcome with an integer id and two URIs into one value object whose public
 * fields are read directly.
 */
package com.calvovex.poster.ui.event;

import android.net.Uri;

import com.calvovex.poster.widget.ProcessStatus;

public class ImageProcessedEvent {
    public ProcessStatus status;
    public int id;
    public Uri uri;
    public Uri previewUri;

    public ImageProcessedEvent(ProcessStatus status, int id, Uri uri, Uri previewUri) {
        this.status = status;
        this.id = id;
        this.uri = uri;
        this.previewUri = previewUri;
    }
}
