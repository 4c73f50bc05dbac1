/*
 * Draws the inherited image clipped to the largest circle centred in the view, then strokes a
 * white ring over its edge when a border width is set. setBorderWidth keeps the width field and
 * the paint's stroke width in step, then asks for a redraw.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A {@link LoadableImageView} that shows its image cropped to a circle (avatars), with an optional
 * white border around it.
 */
public class RoundedLoadableImageView extends LoadableImageView {

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public RoundedLoadableImageView(Context context) {
        this(context, null);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * @param borderWidth width of the border in pixels, 0 for none
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side sets the radius, so a 100x60 view gets a circle of radius 30 centred at
        // (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (borderWidth > 0) {
            // A stroke straddles its path, so shrinking the radius by half the width keeps the
            // ring inside the circle. With width 4 and radius 30, the ring is drawn at 28 and
            // covers 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
