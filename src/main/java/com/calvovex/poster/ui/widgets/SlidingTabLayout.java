/*
 * Builds a horizontal strip of tabs from a ViewPager's adapter, one inflated tab view per page,
 * and keeps each tab's selected state in step with the pager. setCustomTabView must run before
 * setViewPager, because tabs are inflated and searched with those ids, and the pager must already
 * have its adapter. A tab click moves the pager. The pager's page events then update the selection
 * and are passed on to the listener given through setOnPageChangeListener. titleRefresh rereads
 * the titles, so callers run it again when the counts change.
 */
package com.calvovex.poster.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs of a ViewPager, one custom tab view a page. A page title "name;count" shows the name in
 * the tab's text view and the count in its count view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewHintId;
    private int mTabViewDividerId;
    private int mTabViewCountId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the strip stretch to the view's width when the tabs are narrower, which the
        // even-weight mode relies on.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId, int hintId, int dividerId, int countId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewHintId = hintId;
        mTabViewDividerId = dividerId;
        mTabViewCountId = countId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Tabs from an earlier pager are dropped first; a null pager leaves the strip empty, and
        // titleRefresh then loops over nothing.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against the strip without attaching gives LinearLayout params, which is
            // why the cast below holds.
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 shares the strip equally, e.g. four tabs each take a
                // quarter.
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; the tab selection follows through onPageSelected.
                    mViewPager.setCurrentItem(position);
                }
            });
            tabView.findViewById(mTabViewHintId).setVisibility(GONE);
            // Dividers sit between tabs, so with three tabs only the first two show one.
            tabView.findViewById(mTabViewDividerId).setVisibility(i < adapter.getCount() - 1 ? VISIBLE : GONE);
            mTabStrip.addView(tabView);
        }
        titleRefresh();
    }

    /**
     * Shows the adapter's current titles.
     */
    public void titleRefresh() {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tabView = mTabStrip.getChildAt(i);
            // Limit 2 splits at the first semicolon only: "Jobs;12" gives Jobs and 12, "Jobs"
            // gives no count, and "A;b;c" gives A and b;c. String.valueOf turns a null title into
            // the text null.
            String[] title = String.valueOf(mViewPager.getAdapter().getPageTitle(i)).split(";", 2);
            ((TextView) tabView.findViewById(mTabViewTextViewId)).setText(title[0]);
            TextView count = (TextView) tabView.findViewById(mTabViewCountId);
            count.setText(title.length > 1 ? title[1] : "");
            count.setVisibility(title.length > 1 ? VISIBLE : GONE);
            // Marks the tab of the pager's current page, so selector backgrounds match the pager.
            tabView.setSelected(i == mViewPager.getCurrentItem());
        }
    }

    /**
     * Registered on the pager by setViewPager. It updates tab selection before forwarding each
     * event to the outside listener, if there is one.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
