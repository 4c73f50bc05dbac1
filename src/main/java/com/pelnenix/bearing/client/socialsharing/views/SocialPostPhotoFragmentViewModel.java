/*
 * Bindable photo state for the post screen. The single uri decides whether the image or the empty
 * photo box is visible. setUri also derives the thumbnail and notifies bindings.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.client.util.BitmapTransformer;

public class SocialPostPhotoFragmentViewModel extends BaseObservable {

    private Uri uri;
    private Bitmap thumbnail;

    public int getImageVisibility() {
        return uri == null ? View.GONE : View.VISIBLE;
    }

    public int getPhotoBoxVisibility() {
        return uri == null ? View.VISIBLE : View.GONE;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        // The thumbnail is recomputed from each new uri. hasPhoto and both visibilities depend
        // only on uri.
        thumbnail = BitmapTransformer.getThumbnail(uri);
        // Ids are generated data-binding property ids
        notifyPropertyChanged(47);
        notifyPropertyChanged(22);
        notifyPropertyChanged(34);
    }

    public boolean hasPhoto() {
        return getUri() != null;
    }
}
