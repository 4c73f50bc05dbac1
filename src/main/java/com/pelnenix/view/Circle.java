/*
 * Draws a filled circle of fixed radius, centred in the view, with an optional black outline.
 * Radius, stroke width and a fill color resource are read from styleable attributes in the
 * constructor. The view sizes itself to the diameter plus padding and rebuilds its circle path
 * whenever its size changes. It recolors through the theming interface, where a color passed to
 * setColor takes precedence over the resource.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;

public class Circle extends View implements IThemeable {
    private Path path;
    private Paint fill;
    private Paint stroke;
    private float strokeWidth;
    /**
     * MIN_VALUE marks that no override is set; any other value stored by setColor wins over the
     * themed resource color.
     */
    private int colorOverride = Integer.MIN_VALUE;
    /**
     * Resource id of the fill color; the attribute default of -1 means none, and only positive ids
     * are used.
     */
    private int colorRef;
    private float radius;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeColors(context, attrs);
        initializeDrawables();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, fill);

        // The stroke width defaults to 2 when the attribute is missing; a width of 0 or less skips
        // the outline.
        if(strokeWidth > 0) {
            canvas.drawPath(path, stroke);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPath();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The incoming specs are ignored for the final size. The cast applies before the doubling,
        // so radius 5.5 gives 5 * 2 = 10 pixels, plus padding, on each axis.
        setMeasuredDimension((int) radius * 2 + getPaddingLeft() + getPaddingRight(),
                (int) radius * 2 + getPaddingTop() + getPaddingBottom());
    }

    private void buildPath(){
        path = new Path();
        // The centre comes from the current width and height, which is why the path is rebuilt on
        // every size change; before layout both are 0 and the circle sits at the origin.
        path.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, Path.Direction.CW);
    }

    private void initializeDrawables(){
        fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setAntiAlias(true);
        if(colorRef > 0) {
            fill.setColor(getContext().getResources().getColor(colorRef));
        }

        stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.BLACK);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setAntiAlias(true);

        initializeColors(null, null);
        buildPath();

    }

    @Override
    public void refreshThemeValues() {
        if(colorOverride > Integer.MIN_VALUE){
            fill.setColor(colorOverride);
        }
        else if(colorRef > 0){
            // The view redraws only when the themed color actually differs from the current fill.
            int themedColor = getContext().getResources().getColor(colorRef);
            if(fill.getColor() != themedColor){
                fill.setColor(getResources().getColor(colorRef));
                invalidate();
            }
        }
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }

    @Override
    public void setThemedImage(Drawable src) {

    }

    /**
     * Reads attributes only when both arguments are non-null; called with nulls, it leaves every
     * field unchanged. Defaults are a radius of 5 and a stroke width of 2, in pixels.
     */
    public void initializeColors(Context context, AttributeSet attrs){
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Circle);

            // styleable index 2: stroke width
            strokeWidth = a.getDimension(2, 2);

            // styleable index 0: fill color
            colorRef = a.getResourceId(0, -1);

            // styleable index 1: radius
            radius = a.getDimension(1, 5);

            a.recycle();
        }
    }

    public void setColor(int color) {
        colorOverride = color;
        refreshThemeValues();
    }
}
