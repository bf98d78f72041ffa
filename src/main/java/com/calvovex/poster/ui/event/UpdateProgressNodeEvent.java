/*
 * Carries an upload status, an integer progress, a URI, two strings and an index, all set together
 * by the constructor and left as public mutable fields.
 */
package com.calvovex.poster.ui.event;

import android.net.Uri;

import com.calvovex.poster.widget.UploadStatus;

public class UpdateProgressNodeEvent {
    public UploadStatus status;
    public int progress;
    public Uri uri;
    public String key;
    public String hash;
    public int index;

    public UpdateProgressNodeEvent(UploadStatus status, int progress, Uri uri, String key, String hash, int index) {
        this.status = status;
        this.progress = progress;
        this.uri = uri;
        this.key = key;
        this.hash = hash;
        this.index = index;
    }
}
