/*
 * A two-valued outcome whose ordinal is what the image saved-state parcel stores.
 */
package com.calvovex.poster.widget;

public enum ProcessStatus {
    SUCCESS,
    FAILED
}
