/*
 * Bundles an upload's status, its local uri, the key and hash it was stored under, its index, its
 * view position and its shoot id. The constructor only copies its arguments into these public
 * fields.
 */
package com.calvovex.poster.ui.event;

import android.net.Uri;

import com.calvovex.poster.widget.UploadStatus;

public class UploadEvent {
    public UploadStatus status;
    public int id;
    public Uri uri;
    public String key;
    public String hash;
    public int index;
    public int viewPosition;
    public String shootId;

    public UploadEvent(UploadStatus status, int id, Uri uri, String key, String hash, int index, int viewPosition, String shootId) {
        this.status = status;
        this.id = id;
        this.uri = uri;
        this.key = key;
        this.hash = hash;
        this.index = index;
        this.viewPosition = viewPosition;
        this.shootId = shootId;
    }
}
