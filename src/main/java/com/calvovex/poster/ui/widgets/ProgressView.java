/*
 * Stacks a photo ImageView under a centered percent label and keeps an upload status that decides
 * what a tap does. While uploading, a tap does nothing; after success it calls viewImage with the
 * view's tag; otherwise it calls shot. The owner drives the view through updateProgress and puts
 * the photo in through getImageView. resetView runs at construction and after a delete.
 */
package com.calvovex.poster.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.poster.R;
import com.calvovex.poster.widget.UploadStatus;

/**
 * A photo slot with its upload progress. A tap shoots a photo, or views the uploaded one; a long
 * press on an uploaded one deletes it.
 */
public class ProgressView extends FrameLayout {
    private final ImageView mImageView;
    private final TextView mProgressText;
    /**
     * null means an empty slot; updateProgress sets the status and resetView clears it.
     */
    private UploadStatus mStatus;
    private Callback mCallback;

    public interface Callback {
        void shot(View view);

        void viewImage(String url);

        void deleteImage(View view);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgressText = new TextView(context);
        mProgressText.setTextColor(0xffffffff);
        // White text on half-transparent black keeps the percent readable over any photo.
        mProgressText.setBackgroundColor(0x80000000);
        addView(mProgressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        resetView();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback == null || mStatus == UploadStatus.UPLOADING) return;
                if (mStatus == UploadStatus.SUCCESS) {
                    // The owner must store the image's url string as the tag; a tag of any other
                    // type fails the cast.
                    mCallback.viewImage((String) getTag());
                } else {
                    mCallback.shot(ProgressView.this);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, leaving the press unconsumed, whenever nothing is deleted.
                if (mCallback == null || mStatus != UploadStatus.SUCCESS) return false;
                mCallback.deleteImage(ProgressView.this);
                // The reset runs after the callback, so the slot is empty and a later tap shoots
                // again.
                resetView();
                return true;
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void updateProgress(int progress, UploadStatus status) {
        mStatus = status;
        // The text is set even when the label is hidden, e.g. (100, SUCCESS) writes 100% and hides
        // it.
        mProgressText.setText(progress + "%");
        mProgressText.setVisibility(status == UploadStatus.UPLOADING ? VISIBLE : GONE);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Back to an empty slot.
     */
    public void resetView() {
        mStatus = null;
        mImageView.setImageResource(R.drawable.ic_take_photo_2);
        mProgressText.setVisibility(GONE);
    }
}
