package com.pelnenix.bearing.client.debug.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CameraHandler;

/**
 * Image cropper prototype (nx://imageCropperPrototype): takes a photo and shows it on nx://imageCropperResult.
 */
public class DebugImageCropperPrototype extends DebugFragment {
    /**
     * This request code ties the camera result back to this fragment's request in
     * onActivityResult.
     */
    private static final int TAKE_PHOTO = 12;

    @Override
    protected void build() {
        button("Take photo", v -> CameraHandler.openCamera(getActivity(), intent -> {
            // If CameraHandler supplies no intent, nothing is started.
            if (intent != null) {
                startActivityForResult(intent, TAKE_PHOTO);
            }
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Uri image = CameraHandler.getImage(getActivity(), resultCode, data);
            if (image != null) {
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getContext(), "nx://imageCropperResult");
                startActivity(intent.putExtra("image_uri", image.toString()));
            }
        }
    }
}
