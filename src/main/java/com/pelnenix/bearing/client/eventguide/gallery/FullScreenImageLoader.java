package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageLoader {

    private String tableName;
    private String oid;
    /**
     * Sent as allPhotos, in the order the assets were added.
     */
    private final ArrayList<Asset> assets = new ArrayList<>();
    private final ArrayList<Asset> userAssets = new ArrayList<>();
    /**
     * Replaced by setContext and read through getContext, which returns null once the context is
     * gone.
     */
    private WeakReference<Context> contextRef;

    public FullScreenImageLoader(Context context, String tableName, String oid){
        this.tableName = tableName;
        this.oid = oid;
        setContext(context);
    }

    public FullScreenImageLoader(Context context){
        this(context, null, null);
    }

    public void addAsset(Asset asset) {
        if(asset == null)
            return;

        assets.add(asset);
    }

    public void setContext(Context context){
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext(){
        return contextRef != null ? contextRef.get() : null;
    }

    public void show(Asset asset) {

        if(asset == null)
            return;

        // Allocate a data container
        Bundle data = new Bundle();
        // The gallery screen receives these under the keys currentPhoto, allPhotos and userPhotos.
        // The Bundle is built before the context check, so a lost context simply drops it.
        data.putParcelable("currentPhoto", asset);
        // Pass organizer generated images
        data.putParcelableArrayList("allPhotos", assets);
        // Pass User Generated Image ArrayList
        data.putParcelableArrayList("userPhotos", userAssets);

        if(getContext() == null)
            return;

        navigate(tableName, oid, data);
    }

    public void navigate(String tableName, String oid, Bundle data) {

        CompassUriBuilder uri = new CompassUriBuilder("nx://gallery");
        if (tableName != null) {
            uri.appendQueryParameter("tableName", tableName);
        }
        if (oid != null) {
            uri.appendQueryParameter("oid", oid);
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(contextRef.get(), uri.toString());

        // Load the intent with the data
        intent.putExtras(data);

        // Needs a live context. show checks this before calling, but direct callers must check it
        // themselves.
        getContext().startActivity(intent);

    }

    /**
     * Add list of assets to the full screen image loader
     */
    public void addAllAssets(List<Asset> moreAssets){

        // Appended after the existing assets, and duplicates are kept.
        assets.addAll(moreAssets);
    }

    /**
     * clear all assets in the full screen image loader
     */
    public void clearAllAssets(){
        assets.clear();
    }
}
