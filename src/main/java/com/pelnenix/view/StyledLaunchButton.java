/*
 * Loads a button's top compound drawable from an image source's asset URL through ImageLoader,
 * using an inner Glide SimpleTarget. If that load fails with no error drawable, the same target
 * retries once with the fallback loadable from the assets folder. A successful load goes to
 * setThemedImage, which installs the drawable while keeping padding. For tintable sources that are
 * not the fallback, it remaps mid-gray to TINT_COLOR. setImageSource and refreshThemeValues both
 * start a new load. The fallback is only read when a failure callback arrives.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.ImageSource;
import com.pelnenix.view.util.StyleConstants;

/**
 * StyledLaunchButton allows its top Compound Drawable to get themed.
 * <p>
 * The image is loaded from the asset url of the supplied {@link ImageSource}.  If that
 * load fails, the fallback loadable is loaded from the assets folder instead.
 * <pre>
 * launchButton.setFallbackLoadable(fallbackLoadable);
 * launchButton.setImageSource(imageSource);
 * </pre>
 */
public class StyledLaunchButton extends StyledButton implements IThemeable {

    /**
     * Holds the most recent load request. Each load replaces it, and the fallback retry in
     * onLoadFailed is issued on this field.
     */
    LaunchButtonTarget target;
    ImageSource imageSource;
    ILoadable fallbackLoadable;

    /**
     * {@see Button}
     * @param context
     */
    public StyledLaunchButton(Context context) {

        super(context);

    }

    /**
     * {@see Button}
     * @param context
     * @param attributes
     */
    public StyledLaunchButton(Context context, AttributeSet attributes) {

        super(context, attributes);

    }

    @Override
    public void setPressed(boolean pressed) {

        super.setPressed(pressed);

        // Compound drawables come back in left, top, right, bottom order, so index 1 is the top
        // image.
        Drawable topDrawable = this.getCompoundDrawables()[1];
        if (topDrawable != null) {
            // Alpha 100 out of 255 draws the icon at about 39 percent opacity while the button is
            // pressed.
            topDrawable.setAlpha(pressed ? 100 : 255);
        }

    }

    @Override
    public void setThemedImage(Drawable drawable) {

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Only the top slot is filled, and the drawable is sized to its intrinsic bounds. The
        // padding is restored afterward because setting compound drawables can change it.
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Fallback images come from the assets folder and are shown untinted.
        if (target != null && target.isFallback) {
            return;
        }

        if( styleValues != null && isDrawableTinted() ) {
            // Remaps the drawable's middle-gray tones to the TINT_COLOR resource from the style
            // values.
            DrawableTintingUtil.tintDrawable(drawable,
                    DrawableTintingUtil.MIDDLE_GRAY,
                    getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR)));

        }
    }

    /**
     * @param imageSource the imageSource to set
     */
    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
        // Assigning a source starts the load right away.
        loadImageSource();
    }

    /**
     * @return the imageSource
     */
    public ImageSource getImageSource() {
        return imageSource;
    }

    /**
     * @param fallbackLoadable the fallbackLoadable to set
     */
    public void setFallbackLoadable(ILoadable fallbackLoadable) {
        // Only stored here; it is used when a load reports failure.
        this.fallbackLoadable = fallbackLoadable;
    }

    /**
     * @return the fallbackLoadable
     */
    public ILoadable getFallbackLoadable() {
        return fallbackLoadable;
    }

    /**
     * Starts loading the image source's asset url into the top drawable, if there is one.
     */
    private void loadImageSource() {

        if(imageSource != null) {
            String link = imageSource.getAssetUrl();
            // A null or empty URL starts no request and keeps the current target, so the existing
            // top image stays.
            if (!TextUtils.isEmpty(link)) {
                // Each load gets a fresh target marked as not being the fallback.
                target = new LaunchButtonTarget();
                target.setIsFallback(false);
                ImageLoader.loadImageAsDrawable(target, link);
            }
        }

    }

    @Override
    public void refreshThemeValues() {

        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            this.setTextColor(getContext().getResources().getColor(
                    styleValues.get(StyleConstants.TEXT_COLOR)));
        }

        // Every theme refresh requests the image again, so the asset URL is loaded on each call.
        loadImageSource();

    }

    @Override
    public Drawable getThemedImage() {

        return getCompoundDrawables()[1];

    }
    
    public boolean isDrawableTinted() {
        return imageSource != null && imageSource.isTintable();
    }

    private class LaunchButtonTarget extends SimpleTarget<Drawable> {
        boolean isFallback;

        public void setIsFallback(boolean isFallback) {
            this.isFallback = isFallback;
        }

        public boolean isFallback() {
            return this.isFallback;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            // A null resource is ignored, which leaves the previous top image in place.
            if (resource != null) {
                setThemedImage(resource);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // The fallback is tried at most once. The retry sets isFallback, so a second failure
            // falls through to the default handling, as does any failure that carries an error
            // drawable or has no fallback loadable.
            if( errorDrawable == null && !isFallback && fallbackLoadable != null) {
                target.setIsFallback(true);
                ImageLoader.loadImageFromAssetsFolder(
                        target,
                        fallbackLoadable);
            } else {
                super.onLoadFailed(errorDrawable);
            }
        }
    }
}
