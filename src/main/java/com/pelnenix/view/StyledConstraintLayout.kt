/*
 * Provides a ConstraintLayout with a background that is themed through StyleManager. Construction
 * turns the styled attributes into style values, and the theme is applied once inflation finishes.
 * The themed image getter and setter expose the background to the theming code.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.util.SparseArray

import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

class StyledConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), IThemeable {
    var styleValues: SparseArray<Int>

    init {
        // Index 0 makes the background the default style attribute.
        val defaultStylingAttrs = SparseArray<Int>()
        defaultStylingAttrs.put(0, StyleConstants.BACKGROUND)
        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledConstraintLayout), this, defaultStylingAttrs)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        // Layout editor previews skip theming and keep their XML look.
        if (isInEditMode || styleValues == null)
            return

        StyleManager.loadTheme(this, styleValues)
    }

    override fun setThemedImage(themedBackgroundImage: Drawable?) {
        background = themedBackgroundImage
    }

    override fun getThemedImage(): Drawable {
        // When no background is set, a transparent drawable is returned, so callers never receive
        // null.
        return background ?: ColorDrawable(Color.TRANSPARENT)
    }
}
