/*
 * Backs a data-bound person card: it exposes a title, sub text and image URL, and a click opens
 * the attendee detail screen for the stored oid. The static loadImage hides the image view when
 * there is no URL.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class PersonCarouselViewModel extends BaseObservable {

    private String title;
    private String subText;
    private String oid;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getSubText() {
        return subText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A null or empty URL hides the view instead of loading, so the card shows no empty image
     * space.
     */
    public static void loadImage(RoundedLoadableImageView view, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadImage(view, imageUrl);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null or empty oid; otherwise builds a detail URI with tableName=attendees
     * and the oid, and IntentBuilder turns it into an activity intent.
     */
    public void onClick(Context context) {
        if (TextUtils.isEmpty(oid)) {
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "attendees");
        builder.appendQueryParameter("oid", oid);
        String url = builder.toString();
        context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
    }
}
