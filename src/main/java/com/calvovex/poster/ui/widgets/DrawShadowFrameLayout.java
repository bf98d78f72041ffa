/*
 * Paints a solid bar of the shadow color across the full width, over the children, at an offset
 * the owner sets. The owner can also hide the bar, and each setter triggers a redraw.
 */
package com.calvovex.poster.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calvovex.poster.R;

/**
 * A FrameLayout that draws a shadow line under the header, at its top offset.
 */
public class DrawShadowFrameLayout extends FrameLayout {
    private final Paint mShadowPaint = new Paint();
    private final int mShadowHeight;
    private int mShadowTopOffset;
    private boolean mShadowVisible = true;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowPaint.setColor(getResources().getColor(R.color.shadow));
        // Four dp in pixels, e.g. 8 px at density 2.
        mShadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
        // Without this a FrameLayout with no background skips the draw pass, and the overridden
        // draw would never run.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw draws the children first, so the bar lands on top of them.
        super.draw(canvas);
        if (mShadowVisible) {
            canvas.drawRect(0, mShadowTopOffset, getWidth(), mShadowTopOffset + mShadowHeight, mShadowPaint);
        }
    }

    public void setShadowTopOffset(int shadowTopOffset) {
        mShadowTopOffset = shadowTopOffset;
        invalidate();
    }

    public void setShadowVisible(boolean shadowVisible, boolean animate) {
        mShadowVisible = shadowVisible;
        invalidate();
    }
}
