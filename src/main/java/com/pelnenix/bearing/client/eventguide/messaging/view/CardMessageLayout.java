/*
 * Inflates its own four children when inflation finishes, then measures and places them as one
 * card. The avatar image sits at the left, centred vertically. The author and the message text
 * stack to the right of the image, and the date is pinned to the right edge with its bottom
 * aligned to the message text's bottom. The child fields are set in onFinishInflate, and onMeasure
 * and onLayout use them without null checks, so inflation must run before the first measure pass.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.RoundedLoadableImageView;

/**
 * Component to facilitate message rendering on message cards. There
 * may be more than one view in the layout, but we want to treat
 * the card message as a single piece. This layout will position the image
 * first, and then position the aligning child views relative to the image.
 * <p/>
 * Extends {@code ViewGroup} to handle margin layout params directly.
 */
@Deprecated
public class CardMessageLayout extends ViewGroup {

    private static final String TAG = CardMessageLayout.class.getSimpleName();

    /**
     * These stay null until onFinishInflate finds them, which is why each setter below checks for
     * null before writing text.
     */
    TextView messageContentView;
    RoundedLoadableImageView imageView;
    TextView authorView;
    TextView dateView;

    public void setMessageContent(String text) {
        if (messageContentView != null) {
            messageContentView.setText(text);
        }
    }

    public void setAuthor(String authorName) {
        if (authorView != null) {
            authorView.setText(authorName);
        }
    }

    public void setDate(String date) {
        if (dateView != null) {
            dateView.setText(date);
        }
    }

    /**
     * Children must carry MarginLayoutParams, because the margin helpers and onLayout cast every
     * child's params to that type.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returns null params when there is no context, the same case in which onFinishInflate
        // skips inflation.
        return getContext() != null ? new MarginLayoutParams(getContext(), attrs) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The dimension recorded here is provisional; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The date and image are measured first because their measured widths feed the width used
        // when measuring the author and the message text.
        measureChildWithMargins(dateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(authorView, widthMeasureSpec, horizontalPadding + imageView.getMeasuredWidth(), heightMeasureSpec, 0);

        int horizontalMargins = getMarginsHForView(imageView) + getMarginsHForView(dateView);
        // For example, an image 48 wide with margins 8+8 and a date 40 wide with margins 0+4 give
        // 60 + 48 + 40 = 148 pixels of width used for the message text.
        measureChildWithMargins(messageContentView, widthMeasureSpec, horizontalMargins + imageView.getMeasuredWidth() + dateView.getMeasuredWidth(), heightMeasureSpec, 0);

        // For example, text 60 high and author 20 high, each with 4 of vertical margin, give 88;
        // the image's 48+8 = 56 is smaller, so 88 plus padding 16 gives 104.
        int desiredHeight = messageContentView.getMeasuredHeight() + authorView.getMeasuredHeight()
                + getMarginsVForView(messageContentView) + getMarginsVForView(authorView);
        desiredHeight = Math.max(imageView.getMeasuredHeight() + getMarginsVForView(imageView), desiredHeight);
        desiredHeight += verticalPadding;
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Get the top and bottom margins for this view.
     */
    private int getMarginsVForView(View view) {
        // A child without layout params counts as zero margin rather than failing.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        if (params == null) {
            return 0;
        }

        return params.topMargin + params.bottomMargin;
    }

    /**
     * Get the left and right margins for this view.
     */
    private int getMarginsHForView(View view) {
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        if (lp == null) {
            return 0;
        }

        return lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int accumulatedWidth = getPaddingLeft();
        int accumulatedHeight = getPaddingTop();

        MarginLayoutParams imageLayoutParams = (MarginLayoutParams) imageView.getLayoutParams();
        accumulatedWidth += imageLayoutParams.leftMargin;
        // Centring uses only the measured heights, so no padding or margin enters it; with a
        // height of 104 and an image of 48, the image top is 28.
        int centeredHeight = (getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;
        imageView.layout(accumulatedWidth, centeredHeight, accumulatedWidth + imageView.getMeasuredWidth(), centeredHeight + imageView.getMeasuredHeight());

        // From here, accumulatedWidth is the right edge of the image plus its right margin, the
        // shared left origin for the author and the text.
        accumulatedWidth += imageView.getMeasuredWidth() + imageLayoutParams.rightMargin;

        /* Position and layout the author */
        MarginLayoutParams lp = (MarginLayoutParams) authorView.getLayoutParams();
        accumulatedHeight += lp.topMargin;
        // The author's left margin is applied only to the author and is not added to
        // accumulatedWidth.
        int authorLeft = accumulatedWidth + lp.leftMargin;
        authorView.layout(authorLeft, accumulatedHeight, authorLeft + authorView.getMeasuredWidth(), accumulatedHeight + authorView.getMeasuredHeight());

        /* Position and layout the message content. */
        lp = (MarginLayoutParams) messageContentView.getLayoutParams();
        // The text starts below the author's measured bottom plus the text's own top margin; the
        // author's bottom margin is not added.
        accumulatedHeight += authorView.getMeasuredHeight() + lp.topMargin;
        accumulatedWidth += lp.leftMargin;
        messageContentView.layout(accumulatedWidth, accumulatedHeight, accumulatedWidth + messageContentView.getMeasuredWidth(), accumulatedHeight + messageContentView.getMeasuredHeight());

        /* Position and layout the date view. */
        lp = (MarginLayoutParams) dateView.getLayoutParams();
        // The date's right edge comes from the measured width minus the date's right margin only.
        int rightBounds = getMeasuredWidth() - lp.rightMargin;
        dateView.layout(rightBounds - dateView.getMeasuredWidth(), accumulatedHeight + messageContentView.getMeasuredHeight() - dateView.getMeasuredHeight(), rightBounds, accumulatedHeight + messageContentView.getMeasuredHeight());
    }

    public CardMessageLayout(Context context) {
        super(context);
    }

    public CardMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /* This shouldn't happen, but in case it does... */
        if (getContext() == null) {
            // Returning here leaves every child field null.
            return;
        }

        /* Inflate the layout that represents these contents. */
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true so the inflated views become direct children of this layout, which
        // is what findViewById and the measure and layout code rely on.
        inflater.inflate(R.layout.element_card_message_contents, this, true);

        authorView = (TextView) findViewById(R.id.messaging_author);
        messageContentView = (TextView) findViewById(R.id.message_content);
        imageView = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
        dateView = (TextView) findViewById(R.id.message_date);

        /* Sample content shown in the layout editor. */
        if (isInEditMode()) {
            // This sample content is set only in the layout editor, never at runtime.
            dateView.setText("5:24pm");
            authorView.setText("Jordan Sample");
            messageContentView.setText("This is a cool thing that takes up a lot of room and demonstrates multiple lines of text.");
            imageView.setBackgroundResource(R.drawable.default_avatar_round);
        }
    }
}
