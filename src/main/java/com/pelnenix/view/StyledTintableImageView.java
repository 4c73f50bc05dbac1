/*
 * An ImageView that loads its picture from an ImageSource through ImageLoader. The load targets a
 * TintableTarget that carries the view, whether the source is tintable, and the tint color
 * resource. Callers set the source, the options and the tint color, then call loadImage;
 * refreshThemeValues simply loads again.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.glide.TintableTarget;
import com.pelnenix.view.util.ImageSource;

public class StyledTintableImageView extends ImageView implements IThemeable {

    /**
     * Stays 0 until setTintColorRes is called and is read only when loadImage builds the target,
     * so it should be set before loading.
     */
    int tintColorRes;
    ImageSource imageSource;
    ImageLoader.Options options;

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }
    public void setImageOptions(ImageLoader.Options options) {
        this.options = options;
    }

    public void loadImage() {
        if (imageSource == null) {
            return;
        }

        // The default options are stored in the field, so later loads reuse fit-center and
        // cross-fade.
        if (options == null) {
            options = new ImageLoader.Options() {{
                fitCenter = true;
                crossFade = true;
            }};
        }
        String assetUrl = imageSource.getAssetUrl();
        // A null or empty URL clears the current image instead of starting a load.
        if (TextUtils.isEmpty(assetUrl)) {
            setImageDrawable(null);
        } else {
            ImageLoader.loadImage(new TintableTarget(this, imageSource.isTintable(), tintColorRes), assetUrl, options);
        }
    }

    /**
     * The new color takes effect on the next loadImage or refreshThemeValues.
     */
    public void setTintColorRes(int colorRes) {
        this.tintColorRes = colorRes;
    }


    @Override
    public void refreshThemeValues() {
        loadImage();
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
