package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo gallery screen: the photos handed over in its arguments ("allPhotos", "userPhotos"), else those of the
 * entity named by "tableName" and "oid" (its detail images and the photos users shared of it), else all the event's
 * detail images.
 */
public abstract class BaseGalleryFragment extends Fragment {

    protected String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    protected List<Asset> getDetailImages() {
        List<Asset> images = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<Asset> all = args.getParcelableArrayList("allPhotos");
            ArrayList<Asset> user = args.getParcelableArrayList("userPhotos");
            if (all != null) {
                images.addAll(all);
            }
            if (user != null) {
                images.addAll(user);
            }
        }
        if (!images.isEmpty()) {
            return images;
        }
        if (!TextUtils.isEmpty(getTableName()) && !TextUtils.isEmpty(getOid())) {
            return SyncObject.findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type IN ('IMAGE_DETAIL', 'IMAGE_USER')",
                    new String[]{getTableName(), getOid()}, "pk");
        }
        return SyncObject.findByCriteria(Asset.class, "asset_type = 'IMAGE_DETAIL'", new String[0], "pk");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.gallery_title);
        }
    }
}
