/*
 * A frame layout that pairs an image view with a progress bar, both found by id. onResourceReady
 * hides the bar and shows the image once the caller's image has arrived. findViews runs from
 * onFinishInflate, so both getters return null until inflation completes. Subclasses override
 * findViews to look up extra children.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;

public class PendingImageLayout extends FrameLayout {

    private ImageView mainImageView;
    private ProgressBar progressBar;

    public PendingImageLayout(Context context) {
        this(context, null);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
        super(context, attrs, defStyleAttr, defStyleRest);
    }

    protected void findViews() {
        mainImageView = (ImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(com.cvent.pollingsdk.R.id.progress_bar);
    }

    public void onResourceReady() {
        // GONE rather than INVISIBLE, so the bar also stops taking space in the frame.
        progressBar.setVisibility(View.GONE);
        mainImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    public ImageView getImageView() {
        return mainImageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
