package com.calvovex.poster.widget;

/**
 * Saved by ordinal in UploadSavedInstanceState; add constants only at the end.
 */
public enum UploadStatus {
    SUCCESS,
    FAILED,
    UPLOADING
}
