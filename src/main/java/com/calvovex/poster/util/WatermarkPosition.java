/*
 * Three placement choices: the whole screen, the right bottom, or none.
 */
package com.calvovex.poster.util;

public enum WatermarkPosition {
    FULL_SCREEN,
    RIGHT_BOTTOM,
    NONE
}
