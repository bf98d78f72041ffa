/*
 * An EditText that gives its text as a plain String through getContent and replaces it through
 * setContent.
 */
package com.calvovex.poster.ui.widgets.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A form field the user types into.
 */
public class EndingEditTextFormView extends EditText {
    public EndingEditTextFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getContent() {
        return getText().toString();
    }

    public void setContent(String content) {
        setText(content);
    }
}
