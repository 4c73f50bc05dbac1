package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Map;

/**
 * Opens a gallery url: nx://galleryGrid and nx://gallery?galleryMode=GRID show the photos as a grid
 * ({@link GalleryGridFragment}), nx://gallery one photo at a time ({@link GalleryDetailFragment}). The url's query
 * and the intent's extras (e.g. "allPhotos", "currentPhoto") become the fragment's arguments.
 */
public class GalleryDispatchActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null || getIntent().getData() == null) {
            return;
        }
        Map<String, String> query = NavigatorUrl.parseQueryParameters(getIntent().getDataString());
        Bundle args = new Bundle();
        for (Map.Entry<String, String> param : query.entrySet()) {
            args.putString(param.getKey(), param.getValue());
        }
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        boolean grid = getString(R.string.cc_data_host_gallery_grid).equals(getIntent().getData().getHost())
                || GalleryMode.GRID.name().equals(args.getString("galleryMode"));
        Fragment fragment = grid ? new GalleryGridFragment() : new GalleryDetailFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "gallery_fragment_tag").commit();
    }
}
