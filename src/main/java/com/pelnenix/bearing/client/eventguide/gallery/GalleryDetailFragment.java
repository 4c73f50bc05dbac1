/*
 * Shows one photo at full size with its caption. The photo is the "currentPhoto" argument, or else
 * the first result of getDetailImages. With neither, the inflated layout is returned unfilled.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * One photo of a gallery at full size, with its caption ("currentPhoto", else the gallery's first photo).
 */
public class GalleryDetailFragment extends BaseGalleryFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_gallery_photo, container, false);
        Asset photo = getArguments() != null ? (Asset) getArguments().getParcelable("currentPhoto") : null;
        // The fallback follows getDetailImages: photos passed in, then the entity's images, then
        // all detail images.
        if (photo == null && !getDetailImages().isEmpty()) {
            photo = getDetailImages().get(0);
        }
        if (photo != null) {
            ImageLoader.loadImage((ImageView) view.findViewById(R.id.gallery_photo_image), photo.getAssetUrl());
            TextView caption = (TextView) view.findViewById(R.id.gallery_photo_caption);
            caption.setText(photo.getCaption());
            // Hides the caption view when the caption is null or empty, instead of leaving a blank
            // line.
            caption.setVisibility(TextUtils.isEmpty(photo.getCaption()) ? View.GONE : View.VISIBLE);
        }
        return view;
    }
}
