// Stand-in for readystatesoftware's viewbadger BadgeView: a small rounded TextView shown over the top-end corner of
// its target view. A target that is a FrameLayout takes the badge as a child; any other target (or any target when
// the constructor is told to wrap) is put with the badge into a new FrameLayout, which takes the target's place in
// its parent, and is the badge's parent. The badge starts hidden: show()/hide() switch it.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final View target;
    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        this(context, target, false);
    }

    /** @param wrap put the target and the badge in a new FrameLayout even when the target is a FrameLayout */
    public BadgeView(Context context, View target, boolean wrap) {
        super(context);
        this.target = target;
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(5 * density);
        setPadding(padding, 0, padding, 0);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        background.setCornerRadius(8 * density);
        background.setColor(Color.RED);
        setBackground(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        setLayoutParams(params);
        setBadgeMargin(5);
        setVisibility(View.GONE);

        if (target instanceof FrameLayout && !wrap) {
            ((FrameLayout) target).addView(this);
            return;
        }
        FrameLayout container = new FrameLayout(context);
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeViewAt(index);
            parent.addView(container, index, targetParams);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            container.addView(target);
        }
        container.addView(this);
    }

    public View getTarget() {
        return target;
    }

    /** Margin between the badge and the target's top and end edges, in dp. */
    public void setBadgeMargin(int badgeMargin) {
        int px = Math.round(badgeMargin * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.topMargin = px;
        params.setMarginEnd(px);
        params.rightMargin = px;
        setLayoutParams(params);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        if (animate && getVisibility() != View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
