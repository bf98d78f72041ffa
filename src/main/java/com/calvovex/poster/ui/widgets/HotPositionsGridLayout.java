/*
 * Lays out one centered, padded TextView per string in three equal columns and rebuilds them on
 * every bindData. Taps go to whichever listener is set when the tap happens.
 */
package com.calvovex.poster.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * A grid of hot keywords; a tap hands the keyword to the listener.
 */
public class HotPositionsGridLayout extends GridLayout {
    private OnItemClickedListener mListener;

    public HotPositionsGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
    }

    public void bindData(String[] items) {
        // Old cells are removed first, so a second call replaces the grid rather than adding to
        // it; items must not be null.
        removeAllViews();
        // 12 dp in pixels, e.g. 24 at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final String item : items) {
            TextView view = new TextView(getContext());
            view.setText(item);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after binding still hears taps.
                    if (mListener != null) {
                        mListener.onItemClicked(item);
                    }
                }
            });
            // UNDEFINED lets the grid place cells in order, three to a row, so seven items make
            // rows of 3, 3 and 1; weight 1 with width 0 splits each row equally among the columns.
            LayoutParams params = new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(view, params);
        }
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mListener = listener;
    }
}
