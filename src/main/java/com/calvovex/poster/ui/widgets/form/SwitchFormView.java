/*
 * A plain CheckBox under its own type, adding nothing beyond the constructor.
 */
package com.calvovex.poster.ui.widgets.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A yes/no form field.
 */
public class SwitchFormView extends CheckBox {
    public SwitchFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
