/*
 * Static view helpers: fill in and show the butter bar, and read the theme's action bar height.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import com.calvovex.poster.R;

public class UIUtils {

    /**
     * Shows the butter bar with its message and one action.
     */
    public static void setUpButterBar(View butterBar, String messageText, String actionText,
                                      View.OnClickListener listener) {
        ((TextView) butterBar.findViewById(R.id.butter_bar_text)).setText(messageText);
        // The action replaces any earlier listener on the button.
        TextView button = (TextView) butterBar.findViewById(R.id.butter_bar_button);
        button.setText(actionText);
        button.setOnClickListener(listener);
        butterBar.setVisibility(View.VISIBLE);
    }

    public static int calculateActionBarSize(Context context) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.support.v7.appcompat.R.attr.actionBarSize});
        // Returns 0 when the theme lacks the attribute; the value comes in pixels, e.g. 48 dp at
        // density 2 gives 96.
        int size = attributes.getDimensionPixelSize(0, 0);
        // TypedArrays are pooled and must be recycled after use.
        attributes.recycle();
        return size;
    }
}
