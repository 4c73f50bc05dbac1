/*
 * Shows the image whose Uri string arrives in the image_uri argument, or the text "No photo." when
 * the arguments or that key are absent.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.net.Uri;
import android.widget.ImageView;

/**
 * The photo of the image cropper prototype (nx://imageCropperResult, argument image_uri).
 */
public class DebugImageCropperResultFragment extends DebugFragment {

    @Override
    protected void build() {
        String image = getArguments() != null ? getArguments().getString("image_uri") : null;
        if (image == null) {
            text("No photo.");
            return;
        }
        ImageView view = add(new ImageView(getContext()));
        // This lets the view's height follow the image's aspect ratio.
        view.setAdjustViewBounds(true);
        view.setImageURI(Uri.parse(image));
    }
}
