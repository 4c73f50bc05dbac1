/*
 * Adapts one Attendee for a list row: the factory stores the attendee, and the helpers supply the
 * avatar image, the visibility of a text field and the display name.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class AttendeeListItemViewModel {

    public static AttendeeListItemViewModel newInstance(Attendee attendee) {

        AttendeeListItemViewModel newInstance = new AttendeeListItemViewModel();
        newInstance.attendee = attendee;

        return newInstance;
    }

    public Attendee attendee;

    public AttendeeListItemViewModel() {
    }

    /**
     * A null or empty thumbnail URL shows the default round avatar and starts no load.
     */
    public static void loadAvatarImage(RoundedLoadableImageView imageView, String avatarThumb) {
        if (!TextUtils.isEmpty(avatarThumb)) {
            ImageLoader.loadImage(imageView, avatarThumb);
        } else {
            imageView.setImageResource(R.drawable.default_avatar_round);
        }
    }

    /**
     * Null and empty strings both give GONE, so the view takes no layout space.
     */
    public int getTextViewVisibility(String field) {
        if(TextUtils.isEmpty(field)) {
            return View.GONE;
        }
        else {
            return View.VISIBLE;
        }
    }

    /**
     * Needs attendee to be set, as newInstance does, because the no-argument constructor leaves it
     * null; the name is built in first-last order with null as the third part.
     */
    public String getAttendeeName() {
        FullName fullName = new FullName(attendee.getFirstName(), attendee.getLastName(), null, attendee.getSuffix(), FullName.DISPLAY_ORDER_FIRST_LAST);
        return fullName.toString();
    }
}
