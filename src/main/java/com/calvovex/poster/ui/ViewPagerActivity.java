/*
 * Shows the picture urls of the "posters" string-array extra as pages through PosterPagerAdapter,
 * and binds a circle indicator to the pager to mark the current page.
 */
package com.calvovex.poster.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.calvovex.poster.R;
import com.calvovex.poster.ui.adapter.PosterPagerAdapter;
import com.calvovex.poster.ui.widgets.indicator.CirclePageIndicator;

/**
 * Pages through the pictures of the "posters" extra.
 */
public class ViewPagerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is set before the indicator is bound, and the indicator reads the page count
        // from it.
        pager.setAdapter(new PosterPagerAdapter(this, getIntent().getStringArrayExtra("posters")));
        ((CirclePageIndicator) findViewById(R.id.pager_indicator)).setViewPager(pager);
    }
}
