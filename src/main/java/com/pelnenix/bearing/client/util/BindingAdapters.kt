/*
 * Binding adapters that let layout XML attributes drive views. They feed lists and changed
 * positions to a RecyclerView whose adapter is a BindableAdapter, map a boolean to VISIBLE or
 * GONE, load images through ImageLoader, and set text style, icons, padding, layout size and text
 * size. Each one is a top-level function that data binding picks for the attribute named in its
 * annotation.
 */
package com.pelnenix.bearing.client.util

import android.databinding.BindingAdapter
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

@BindingAdapter(value = ["bind:data"], requireAll = false)
fun <T> setRecyclerViewData(recyclerView: RecyclerView, list: List<T>?) {
    val adapter = recyclerView.adapter
    // A null list, or an adapter that is not a BindableAdapter, leaves the RecyclerView unchanged.
    if (adapter is BindableAdapter<*> && list != null) {
        // The cast is not checked at runtime because T is erased, so a list of the wrong element
        // type is not caught here.
        @Suppress("UNCHECKED_CAST")
        val bindableAdapter = adapter as BindableAdapter<T>
        bindableAdapter.setData(list)
    }
}

@BindingAdapter(value = ["bind:changed"], requireAll = true)
fun <T> setRecyclerViewChangedPositions(recyclerView: RecyclerView, set: Set<Int>?) {
    val adapter = recyclerView.adapter
    if (adapter is BindableAdapter<*> && set != null) {
        @Suppress("UNCHECKED_CAST")
        val bindableAdapter = adapter as BindableAdapter<T>
        // Only the positions in the set are reported as changed, and an empty set notifies
        // nothing.
        bindableAdapter.notifyItemsChanged(set)
    }
}

@BindingAdapter("android:visibility")
fun setViewVisibility(view: View, visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@BindingAdapter("android:src")
fun loadImage(imageView: ImageView, url: String?) {
    if (url != null) {
        ImageLoader.loadImage(imageView, url)
    }
}


@BindingAdapter("imageUrl", "placeholderId")
fun loadImageWithPlaceHolder(imageView: ImageView, imageUrl: String, placeHolderResId: Int) {
    // With a placeholder id of zero or less nothing is loaded at all, not even the image.
    if (placeHolderResId > 0) {
        ImageLoader.loadImage(imageView, imageUrl, object : ImageLoader.Options() {
            init {
                placeHolderId = placeHolderResId
            }
        })
    }
}

@BindingAdapter("android:textStyle")
fun setTextViewStyle(tv: TextView, style: Int) {
    // Only the four Typeface style constants are applied; any other value leaves the current
    // typeface alone.
    if (listOf(Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC).contains(style)) {
        // A null typeface applies the style to the default font family.
        tv.setTypeface(null, style)
    }
}

@BindingAdapter(value = ["resId"])
fun setImageViewResourceId(imageView: ImageView, resId: Int) {
    // Zero is never a valid resource id, so the current image is kept.
    if (resId != 0) {
        imageView.setImageResource(resId)
    }
}


@BindingAdapter(value = ["leftIcon"])
fun setTextViewLeftIcon(tv: TextView, resId: Int) {
    // Top, right and bottom drawables are cleared, and a resId of 0 clears the left one too.
    tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
}

@BindingAdapter("android:paddingLeft")
fun setViewPaddingLeft(view: View, left: Int) {
    // Each padding adapter replaces one side and copies the other three from the view, so the
    // sides can be bound separately.
    view.setPadding(left, view.paddingTop, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("android:paddingTop")
fun setViewPaddingTop(view: View, top: Int) {
    view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("android:paddingRight")
fun setViewPaddingRight(view: View, right: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, right, view.paddingBottom)
}

@BindingAdapter("android:paddingBottom")
fun setViewPaddingBottom(view: View, bottom: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
}

@BindingAdapter("android:layout_height")
fun setLayoutHeight(view: View, height: Float) {
    val layoutParams = view.layoutParams
    // toInt truncates, so a height of 48.7 becomes 48 pixels.
    layoutParams.height = height.toInt()
    // Setting layoutParams again is what makes the view request a new layout; changing the field
    // alone would not.
    view.layoutParams = layoutParams
}

@BindingAdapter("android:layout_width")
fun setLayoutWidth(view: View, width: Float) {
    val layoutParams = view.layoutParams
    layoutParams.width = width.toInt()
    view.layoutParams = layoutParams
}

@BindingAdapter("android:textSize")
fun setTextSize(view: TextView, size: Float) {
    // COMPLEX_UNIT_PX uses the value as raw pixels, so it is not scaled again as sp.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
}
