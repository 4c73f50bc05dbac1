package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A {@link RatingBar} for PelneNix. This extends the existing RatingBar and will perform the initial style
 * lookup and apply the visual style onto the rating bar.
 *
 */

public class StyledRatingBar extends RatingBar implements IThemeable {


    /**
     * Selects between the two step sizes and is passed to StyleManager when loading the drawable,
     * so rated and averaged bars can look different.
     */
    protected boolean hasRated = false;
    protected float stepSize = 1.0f;
    protected float stepSizeAveraged = 0.5f;


    protected SparseArray<Integer> styleValues;

    public StyledRatingBar(Context context) {
        this(context, null, 0);
    }

    public StyledRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setHasRated(boolean hasRated) {
        setHasRated(hasRated, true);
    }

    /**
     * Does nothing when the value is unchanged, so neither the step size nor the drawable is
     * reapplied.
     */
    public void setHasRated(boolean hasRated, boolean refreshThemeValues) {
        if (hasRated == this.hasRated) {
            return;
        }

        this.hasRated = hasRated;
        if (this.hasRated) {
            // Rated bars step by stepSize (default 1.0, whole stars); unrated bars step by
            // stepSizeAveraged (default 0.5, half stars).
            setStepSize(stepSize);
        } else {
            setStepSize(stepSizeAveraged);
        }

        if (refreshThemeValues) {
            this.refreshThemeValues();
        }
    }


    public StyledRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Keys are attribute indices within R.styleable.StyledRatingBar
        SparseArray<Integer> elements = new SparseArray<Integer>();
        elements.put(1, StyleConstants.DRAWABLE_BACKGROUND);
        elements.put(2, StyleConstants.DRAWABLE_PROGRESS);
        elements.put(0, StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
                R.styleable.StyledRatingBar), this, elements);

        // A second TypedArray is read for the step sizes; indices 3 and 4 must match
        // R.styleable.StyledRatingBar, and missing attributes keep the field defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);

        stepSize = typedArray.getFloat(3, stepSize);

        stepSizeAveraged = typedArray.getFloat(4,
                stepSizeAveraged);

        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
        public void refreshThemeValues() {
            if (this.isInEditMode()) {
                return;
            }

            // hasRated picks which set of themed drawables is loaded; a null result leaves the
            // current progress drawable in place.
            Drawable drawable = StyleManager.loadThemedRatingBar(this, styleValues, hasRated);
            if (drawable != null) {
                this.setThemedImage(drawable);
            }
        }

    // ====== IThemeable ======
    @Override
    public void setThemedImage(Drawable image) {
        // Bitmap layers become horizontally tiled shapes before use, so each star repeats across
        // the bar instead of one image being stretched.
        image = tileifyHack(image, false);
        setProgressDrawable(image);
    }

    /**
     * The first bitmap ever found is kept here and never replaced on later refreshes; onMeasure
     * sizes the bar from it.
     */
    private Bitmap _sampleTile = null;

    /*
    Problem: rating bars drawables cannot be set to WRAP_CONTENT, and scale type pretty much
    ends up being MATRIX.
    The result of this is:
    > If you use wrap content, you're left with super small rating bars.
    > If you set the size explicitly, you get visible scaling of your rating bar images. An
    4x4 shape upscaled to 200x200 looks bad.

    So, in order to support shapes, pngs, and vector drawables in our rating bars, we have to
    try to manually implement wrap_content in these rating bars by manually applying an x
    dimension on the rating bar.

     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We have to override onMeasure so that we can set the size of the rating bar relative
        // to its images.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is based on the sampled tile times the number of stars, so the shapes
        // don't take up the entire width.

        if (_sampleTile != null) {
            int pieceWidth = _sampleTile.getWidth();
            int pieceHeight = _sampleTile.getHeight();

            // For example, a 24x24 tile with 5 stars asks for 120 wide, and resolveSize then fits
            // that to the width spec. The height is the tile height and ignores the height spec.
            int width = pieceWidth * getNumStars();
            width = resolveSize(width, widthMeasureSpec);
            int height = pieceHeight;

            setMeasuredDimension(width, height);
        }
    }


    private Drawable tileifyHack(Drawable d, boolean forceClip) {
        // If the drawable is a layer drawable, we need to recurse down to its sub-elements until we
        // get to a bitmap drawable.
        if (d instanceof LayerDrawable) {
            // The layer list is rebuilt and the layer ids copied over, because RatingBar finds its
            // progress and secondaryProgress layers by id.
            LayerDrawable layerDrawable = (LayerDrawable)d;
            Drawable childDrawables[] = new Drawable[layerDrawable.getNumberOfLayers()];
            for (int i=0; i<layerDrawable.getNumberOfLayers(); i++) {
                int id = layerDrawable.getId(i);
                // Only progress layers are clipped, so their fill can be partial while the
                // background layer always draws in full.
                childDrawables[i] = tileifyHack(layerDrawable.getDrawable(i),
                        id == android.R.id.progress || id == android.R.id.secondaryProgress);
            }

            LayerDrawable replacementDrawable = new LayerDrawable(childDrawables);
            for (int i=0; i<layerDrawable.getNumberOfLayers(); i++) {
                replacementDrawable.setId(i, layerDrawable.getId(i));
            }
            return replacementDrawable;


        } else if (d instanceof BitmapDrawable) {
            // Okay, we found a bitmap. Repeaterize ourselves.
            BitmapDrawable bitmapDrawable = (BitmapDrawable)d;
            Bitmap bitmap = bitmapDrawable.getBitmap();

            if (_sampleTile == null) {
                // Save this to use for sizing eventually.
                _sampleTile = bitmap;
            }

            ShapeDrawable tiledShapeDrawable = new ShapeDrawable(new RectShape());
            d = tiledShapeDrawable;
            // REPEAT copies the tile horizontally once per star; CLAMP stretches the edge pixels
            // vertically.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            tiledShapeDrawable.getPaint().setShader(shader);

            if (forceClip) {
                // The ClipDrawable reveals the layer from the left in proportion to its level, so
                // the fill covers the rating's share of the width.
                return new ClipDrawable(d, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            }
            return d;
        } else {
            // Drawables that are neither layers nor bitmaps are returned unchanged and are never
            // tiled.
            return d;
        }
    }


    @Override
    public Drawable getThemedImage() {
        return getProgressDrawable();
    }
}
