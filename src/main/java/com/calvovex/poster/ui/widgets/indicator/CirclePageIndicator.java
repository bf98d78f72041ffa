/*
 * Draws one dot per page of the attached ViewPager, centered in the view, with the current page
 * white and the rest gray. The view listens to the pager itself and redraws on attach and on page
 * selection. Scroll callbacks are ignored, so during a drag the filled dot jumps rather than
 * slides.
 */
package com.calvovex.poster.ui.widgets.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of its ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager stops that pager from moving this indicator; a null
        // viewPager throws on the next line.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) return;
        int count = mViewPager.getAdapter().getCount();
        float step = mRadius * 3;
        // step is a diameter plus a radius of gap, and the row is centered on that width: radius
        // 6, three pages and width 100 give step 18 and dot centers at 29, 47 and 65.
        float left = (getWidth() - step * count) / 2 + mRadius;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + i * step, getHeight() / 2f, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
