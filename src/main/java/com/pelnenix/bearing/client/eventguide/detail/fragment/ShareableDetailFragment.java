package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.HashMap;
import java.util.Map;

/**
 * A detail page whose entity can be shared: its menu's share item sends the page's title to another app, and
 * {@link #showShareDialog} posts about the entity (or a photo of it) to the event's feed.
 */
public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment<T> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detail_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_share || getDetailContentTitle() == null) {
            return super.onOptionsItemSelected(item);
        }
        Map<String, String> tags = new HashMap<>();
        tags.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), getTableName());
        tags.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), getOid());
        tags.put(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
        startActivity(new IntentBuilder().buildAppChooserIntent(getString(R.string.detail_share_chooser_title),
                getDetailContentTitle(), tags));
        return true;
    }

    /**
     * @return whether the event lets users post to its feed
     */
    protected boolean isSocialSharingEnabledForEvent() {
        return new OpenedEvent().isAllSocialEnabled();
    }

    /**
     * Opens the feed's post screen for the shared item (its entity, and the photo if it is a photo share).
     */
    protected void showShareDialog(SharedItem sharedItem) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), SocialPostActivity.class);
        intent.putExtra("entity_table_name", sharedItem.getEntityTableName());
        intent.putExtra("entity_oid", sharedItem.getEntityOid());
        intent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
        if (sharedItem.getShareType() == CompassItem.ShareType.PHOTO && sharedItem.getImagePath() != null) {
            intent.setData(sharedItem.getImagePath());
        }
        startActivity(intent);
    }
}
