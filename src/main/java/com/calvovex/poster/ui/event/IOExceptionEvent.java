/*
 * An empty marker type with no fields, so only its class carries meaning.
 */
package com.calvovex.poster.ui.event;

public class IOExceptionEvent {
}
