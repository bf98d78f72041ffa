package com.calvovex.poster.ui.widgets.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A form field filled by a picker. Until it is set it shows, and returns, its hint.
 */
public class TextFormView extends TextView {
    public TextFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(getHint());
    }

    public String getContent() {
        return getText().toString();
    }

    public void setContent(String content) {
        setText(content);
    }

    public void setContentWithCompoundDrawable(String content, int drawableRes) {
        setText(content);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }
}
