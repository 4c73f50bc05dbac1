/*
 * Shows description text clipped to five lines, with a toggle label that expands or collapses it
 * by animating the text view's height. setExpandableData loads the text and flags a relayout. The
 * next measure pass counts lines without a limit, and only when there are more than five does it
 * apply the five-line cap (if collapsed) and show the toggle. Clicking the toggle starts the
 * animation, and the collapsed flag on the ExpandableText data object flips only when the
 * animation ends. Touches to children are blocked while it runs.
 */
package com.pelnenix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    /// View Elements
    protected TextView mainTextContent, showMoreIndicator;

    /**
     * Holds the collapsed state; it must be set through setExpandableData before a measure with
     * relayout set or a toggle click.
     */
    ExpandableText data;

    private boolean relayout = false;

    private boolean isAnimating;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ExpandableTextView(Context context, AttributeSet attr, int defs){
        super(context, attr, defs);
    }

    @Override
    public void onClick(View v) {
        if(showMoreIndicator.getVisibility() != VISIBLE) {
            return;
        }

        // The label describes the state after the toggle, so it is chosen from the opposite of the
        // current flag, which flips when the animation ends.
        showMoreIndicator.setText(!data.isCollapsed() ? R.string.detail_page_show_more : R.string.detail_page_show_less);
        fireExpandCollapseAnimation();
    }

    /**
     * Intercept touch events while the animation is occurring to prevent inputs while the
     * animation is in progress, which looks buggy.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes touches to this view for the animation's duration, so the toggle
        // cannot start a second animation partway through.
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    public TextView getTextView() {
        return mainTextContent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The relayout pass runs once per setExpandableData and is skipped while the view is gone,
        // so a hidden view keeps the flag until it becomes visible.
        if(relayout && this.getVisibility() != View.GONE) {
            relayout = false;
            showMoreIndicator.setVisibility(GONE);
            // The first measure uses unlimited lines so that getLineCount reflects the full text.
            // Example: 8 lines with collapsed data are capped at 5, the show-more label appears,
            // and the view is measured again.
            mainTextContent.setMaxLines(Integer.MAX_VALUE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // With five lines or fewer the indicator stays hidden and the unlimited measure
            // stands.
            if(mainTextContent.getLineCount() <= 5) {
                // No max lines on this one! Return before doing anything...
                return;
            }

            if(data.isCollapsed()) {
                mainTextContent.setMaxLines(5);
            }

            showMoreIndicator.setText( data.isCollapsed() ? R.string.detail_page_show_more
                                                            : R.string.detail_page_show_less );
            showMoreIndicator.setVisibility(VISIBLE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }



    }

    private void fireExpandCollapseAnimation() {
        Animator thisAnimator;

        if(data.isCollapsed()) {
            // getLineBounds returns a line's baseline, so expanding animates the height to the
            // last line's baseline and collapsing animates it to the fifth line's baseline (index
            // 4).
            int lastVisibleLine = mainTextContent.getLineBounds(mainTextContent.getLineCount() - 1, null);
            ObjectAnimator animator = ObjectAnimator.ofInt(mainTextContent, "height", lastVisibleLine);
            animator.setDuration(300);
            thisAnimator = animator;
        } else {
            int lastVisibleLine = mainTextContent.getLineBounds(4, null);
            ObjectAnimator animator = ObjectAnimator.ofInt(mainTextContent, "height", lastVisibleLine);
            animator.setDuration(300);
            thisAnimator = animator;
        }

        thisAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The state flips only after the height animation finishes, and max lines are then
                // set to match the new state.
                data.setIsCollapsed(!data.isCollapsed());

                if (data.isCollapsed()) {
                    mainTextContent.setMaxLines(5);
                } else {
                    mainTextContent.setMaxLines(Integer.MAX_VALUE);
                }
                isAnimating = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        thisAnimator.start();
    }

    /// Methods to extract data and set as needed
    private void findViews() {
        mainTextContent = (TextView)findViewById(R.id.view_session_detail_description);
        showMoreIndicator = (TextView)findViewById(R.id.view_session_detail_show_more);
        // The toggle responds only when visible, and onMeasure shows it only for text longer than
        // five lines.
        showMoreIndicator.setOnClickListener(this);
    }

    public void setExpandableData(ExpandableText expdata)
    {
        // The flag makes the next onMeasure recount lines; mainTextContent must already be found,
        // so this can only be called after inflation.
        relayout = true;
        NXLinkify.setDescription(expdata.getText(), mainTextContent, getContext());
        data = expdata;
    }
}
