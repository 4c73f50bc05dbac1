/*
 * A Glide target that, once a drawable loads, optionally recolors it from the middle-gray base to
 * a color resource before the view shows it. Success and failure both end by telling the image
 * view's parent, when it is a PendingImageLayout, that the image is ready.
 */
package com.pelnenix.view.glide;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.util.DrawableTintingUtil;

public class TintableTarget extends DrawableImageViewTarget {
    private final String TAG = TintableTarget.class.getSimpleName();

    private final boolean isTintable;
    private final int tintColorRes;

    /**
     * A target for applying tinting to images after fetch.
     * @param view The view that will have the final image set on it.
     * @param isTintable Whether to apply tinting
     * @param tintColorRes The color to tint to (if any)
     */
    public TintableTarget(ImageView view, boolean isTintable, int tintColorRes) {
        super(view);
        this.isTintable = isTintable;
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        if (isTintable) {
            // This is the fallback when the color cannot be read: with the same color in and out,
            // every channel gets ratio 1 and offset 0, so the image looks unchanged.
            int intendedColor = DrawableTintingUtil.MIDDLE_GRAY;
            if(view != null) {
                try {
                    intendedColor = view.getResources().getColor(tintColorRes);
                } catch (Resources.NotFoundException e) {
                    CCLogger.warn(TAG, "Can not find resource color " + e.getMessage());
                }
            }
            // The filter is set before super so the view receives the already tinted drawable.
            DrawableTintingUtil.tintDrawable(resource, DrawableTintingUtil.MIDDLE_GRAY, intendedColor);
        }
        super.onResourceReady(resource, transition);

        // Notify only after super has put the drawable on the view.
        notifyResourceReady();
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);

        // A failed load notifies the parent in the same way as a successful one.
        notifyResourceReady();
    }

    private void notifyResourceReady() {
        if(view != null && view.getParent() instanceof PendingImageLayout) {
            ((PendingImageLayout)view.getParent()).onResourceReady();
        }
    }

}
