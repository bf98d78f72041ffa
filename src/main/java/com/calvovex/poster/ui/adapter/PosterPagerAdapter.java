/*
 * Gives a ViewPager one ImageView per page, each built when the pager asks for it and removed when
 * the pager drops it. Each picture comes from the matching entry of the pics array and is loaded
 * through the single ImageLoader the adapter shares.
 */
package com.calvovex.poster.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvovex.poster.util.ImageLoader;

/**
 * One page a picture.
 */
public class PosterPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final String[] mPics;
    private final ImageLoader mImageLoader;

    public PosterPagerAdapter(Context context, String[] pics) {
        mContext = context;
        mPics = pics;
        mImageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // A null array counts as no pages, so the pager shows nothing instead of failing.
        return mPics == null ? 0 : mPics.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's view itself as the key, so matching is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Entries are trimmed first, so a path with stray spaces still loads.
        mImageLoader.loadImage(mPics[position].trim(), imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
