package com.pelnenix.bearing.client.eventguide.contacts;

import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * Shows a contact's avatar (or the default one) in the image view of a list row.
 */
public class ContactImageBinder {

    private final int imageViewId;

    /**
     * @param imageViewId the id of the row's image view
     */
    public ContactImageBinder(int imageViewId) {
        this.imageViewId = imageViewId;
    }

    public void bind(View row, Contact contact) {
        ImageView imageView = row.findViewById(imageViewId);
        if (imageView == null) {
            return;
        }
        ImageLoader.loadImage(imageView, contact.getAvatarUrl(), new ImageLoader.Options() {
            {
                fitCenter = true;
                dontAnimate = true;
                placeHolderId = R.drawable.default_avatar_round;
            }
        });
    }
}
