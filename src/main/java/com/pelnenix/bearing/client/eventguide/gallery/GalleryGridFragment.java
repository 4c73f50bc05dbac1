/*
 * Shows an event's detail images as thumbnail grids: organizer images in one grid, and user images
 * in a second grid that is hidden when there are none. The images are split in onCreate, before
 * onViewCreated builds the grids. Each thumbnail is registered with a FullScreenImageLoader, so a
 * tap opens the full-screen gallery at that image, with all the thumbnails' assets as the photo
 * list. The column count is then fitted to the screen width.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;

public class GalleryGridFragment extends BaseGalleryFragment {
    private static final String TAG = "GalleryGridFragment";
    /**
     * Filled once by splitUserImages with the assets whose type is IMAGE_USER.
     */
    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Created in onViewCreated, so it is null until then. The click handlers depend on it.
     */
    private  FullScreenImageLoader loader;

    public ILoadableHandler getBitmapHandler() {
        // Created lazily from the activity, so the fragment must be attached.
        if(bitmapHandlerFactory == null){
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    public GalleryGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Separate user generated photos from organizer generated photos
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before initializeGrid, which adds each asset to it. Organizer assets are
        // added first and user assets after, so allPhotos keeps that order.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());

        GridLayout organizerPhotoGrid = (GridLayout) view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid(organizerPhotoGrid, organizerImages);

        // With no user images, both the user section header and its grid are hidden rather than
        // shown empty.
        if(userImages.isEmpty()){
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        } else {
            GridLayout userPhotoGrid = (GridLayout) view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid(userPhotoGrid, userImages);
        }
    }

    /**
     * Creates a list of user generated pics, and a list of organizer generated photos.
     */
    private void splitUserImages() {
        for(Asset asset: getDetailImages()){
            // Any other type, including a null one, goes to the organizer list.
            if("IMAGE_USER".equals(asset.getAssetType())){
                this.userImages.add(asset);
            } else {
                this.organizerImages.add(asset);
            }
        }
    }

    private void sizeThumbnailsToScreenWidth(GridLayout grid) {
        if (grid == null) {
            return;
        }
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int widthInPixels = displayMetrics.widthPixels;
        Resources res = getActivity().getResources();
        // Cell width is the thumbnail plus padding on both sides.
        int iconSize = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace)
                + res.getDimensionPixelSize(R.dimen.padding_standard) * 2;
        // Uses one column fewer than would fit. Example: width 1080 px, thumbnail 96 px and
        // padding 16 px give a 128 px cell, 1080/128 = 8, so 7 columns.
        grid.setColumnCount(widthInPixels / iconSize - 1);
    }

    private void initializeGrid(GridLayout grid, ArrayList<Asset> images) {

        // Thumbnails are requested as squares at the standard icon size.
        int squareSize = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);

        // Iterate over all of the passed in images, load each image and add it to the parent grid view
        for(Asset asset : images) {
            final SizedLoadable loadable = asset.getThumbnailLoadable(squareSize, squareSize);
            final LoadableImageView thumb = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumb.setBitmapHandler(getBitmapHandler());

            thumb.setLoadable(loadable);
            // The click handler reads the asset back from this tag.
            thumb.setTag(asset);
            grid.addView(thumb);
            loader.addAsset(asset);

            thumb.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    Asset asset = (Asset) v.getTag();
                    loader.show(asset);
                }
            });
        }

        // Columns are set once per grid, after all of its thumbnails have been added.
        sizeThumbnailsToScreenWidth(grid);
    }
}
