/*
 * Draws a pill-shaped on/off switch that flips on every tap. onClick inverts the state through
 * setState, which redraws, and then calls the listener's open or close to match the new state.
 * Calling setState directly changes the look without calling the listener.
 */
package com.calvovex.poster.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a tap flips it and tells the SlideListener.
 */
public class SlideSwitch extends View implements View.OnClickListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mOpen;
    private SlideListener mListener;

    public interface SlideListener {
        void open();

        void close();
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setSlideListener(SlideListener listener) {
        mListener = listener;
    }

    public void setState(boolean open) {
        mOpen = open;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // The state is flipped before the listener runs, so open() and close() already see the new
        // value.
        setState(!mOpen);
        if (mListener != null) {
            if (mOpen) {
                mListener.open();
            } else {
                mListener.close();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        mPaint.setColor(mOpen ? Color.rgb(0x43, 0xa0, 0x47) : Color.rgb(0xbd, 0xbd, 0xbd));
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), height), height / 2, height / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob's radius is two pixels less than half the height, which leaves a rim. Its
        // center sits half a height from the left edge when off and from the right edge when on,
        // so a 100 x 40 view puts it at x = 20 or x = 80.
        canvas.drawCircle(mOpen ? getWidth() - height / 2 : height / 2, height / 2, height / 2 - 2, mPaint);
    }
}
