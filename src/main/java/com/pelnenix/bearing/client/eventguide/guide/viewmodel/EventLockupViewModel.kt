/*
 * Lets data binding set an ImageView's android:src from a URL string by loading it through
 * ImageLoader.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.databinding.BindingAdapter
import android.widget.ImageView

import com.pelnenix.bearing.client.util.ImageLoader

@BindingAdapter("android:src")
fun loadEventIcon(imageView: ImageView, eventThumbUrl: String) {
    ImageLoader.loadImage(imageView, eventThumbUrl)
}
