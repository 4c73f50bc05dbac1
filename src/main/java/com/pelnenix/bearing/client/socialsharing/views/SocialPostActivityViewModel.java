/*
 * Bindable state behind the post screen: text, character limit, the photo fragment's view model,
 * and the target entity. Its getters drive the character counter color and the submit button
 * state. setText and setFragmentViewModel fire change notifications so that bindings re-read those
 * getters. On submit, share builds a SharedItem, sends it through SocialSharingHandler and records
 * an analytics fact, and then the hosting activity is finished.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCUserActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

public class SocialPostActivityViewModel extends BaseObservable {

    private SocialPostPhotoFragmentViewModel fragmentViewModel;

    private String text;
    private int charCountLimit;
    private String metricsContext;

    private String entityTableName = null;
    private String entityOid = null;

    public SocialPostActivityViewModel(int charCountLimit, String metricsContext) {
        this.charCountLimit = charCountLimit;
        this.metricsContext = metricsContext;
    }

    /**
     * A binding context may be a ContextWrapper around the activity. The loop unwraps base
     * contexts until it finds an Activity or a non-wrapper, and only an Activity is finished.
     */
    public void onShareButtonClicked(Context context) {
        share(metricsContext);

        while(context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if(context instanceof Activity){
            ((Activity) context).finish();
        }
    }

    private void share(String metricsContext) {
        SocialPostCallback callback = new SocialPostCallback(getFragmentViewModel().hasPhoto());
        new SocialSharingHandler().share(getSharedItem(), callback, metricsContext);
        // The fact is built lazily from a supplier that calls getSharedItem again just to read the
        // entity oid.
        CCAnalyticsExtentions.trackFact(() -> new CCUserActionFact("share",
                                                                   "post",
                                                                   "post",
                                                                   "list",
                                                                   getSharedItem().getEntityOid(),
                                                                   null, null));
    }

    public SharedItem getSharedItem() {
        SocialNetworkSelectionHandler networkSelection = new SocialNetworkSelectionHandler();
        // The only network selected is COMPASS, upper-cased with the server locale.
        networkSelection.addNetwork(SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE));
        SharedItem item;
        // With a photo, the item is a PHOTO share carrying the URI and thumbnail. Otherwise it is
        // an ENTITY share, including text-only posts.
        if (hasPhoto()) {
            item = SharedItem.build(CompassItem.ShareType.PHOTO);
            item.setImagePath(getPhotoUri());
            item.setImageThumbnail(getThumbnail());
        } else {
            item = SharedItem.build(CompassItem.ShareType.ENTITY);
        }
        item.setSocialNetworkSelection(networkSelection);
        item.setMessage(getText());
        item.setEntityTableName(entityTableName);
        item.setEntityOid(entityOid);
        return item;
    }

    public void setFragmentViewModel(SocialPostPhotoFragmentViewModel fragmentViewModel) {
        this.fragmentViewModel = fragmentViewModel;
        notifySubmitButtonChanged();
    }

    public SocialPostPhotoFragmentViewModel getFragmentViewModel() {
        return this.fragmentViewModel;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // TextUtils.equals treats two nulls as equal, so repeating the current text fires no
        // notifications.
        if(!TextUtils.equals(text, this.text)) {
            this.text = text;
            notifyCharCountChanged();
            notifySubmitButtonChanged();
        }
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public int getCharCountTextColor() {
        // The count is grey while it is zero or more. Example: with a limit of 140, 140 characters
        // give 0 (grey) and 141 give -1 (red).
        return getCharCount() >= 0 ? R.color.cc_medium_dark_grey : R.color.cc_error_red;
    }

    public boolean isSubmitButtonEnabled() {
        // A photo with empty text still enables submit, but text over the limit disables it even
        // when a photo is attached.
        return ( hasText() || hasPhoto() ) && !textExceedsLimit();
    }

    public int getSubmitButtonBackgroundColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_base :
                R.color.session_detail_checkin_disabled;
    }

    public int getSubmitButtonTextColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_text :
                R.color.session_detail_checked_in_text;
    }

    private Uri getPhotoUri() {
        return fragmentViewModel.getUri();
    }

    private Bitmap getThumbnail() {
        return fragmentViewModel.getThumbnail();
    }

    private boolean hasPhoto() {
        return fragmentViewModel != null && fragmentViewModel.getUri() != null;
    }

    private boolean hasText() {
        return !TextUtils.isEmpty( text );
    }

    public int getCharCount() {
        // Null text counts as zero, so the remaining count equals the full limit.
        int textLength = text != null ? text.length() : 0;
        return charCountLimit - textLength;
    }

    private boolean textExceedsLimit() {
        return getCharCount() < 0;
    }

    // Ids are generated data-binding property ids
    private void notifyCharCountChanged() {
        notifyPropertyChanged(6);
        notifyPropertyChanged(7);
    }

    private void notifySubmitButtonChanged() {
        notifyPropertyChanged(42);
        notifyPropertyChanged(43);
        notifyPropertyChanged(44);
    }
}
