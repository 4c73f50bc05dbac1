/*
 * Renders one list row holding a grid of photo thumbnails, showing as many as fit across the
 * grid's measured width. Binding posts the work to the grid so its width is known, then rebuilds
 * every cell. Each thumbnail loads through the image loader with one delayed retry on failure.
 * Tapping a thumbnail opens the full-screen loader at that asset; the loader is refilled with the
 * same list on every rebuild. When the photos overflow the row, the last cell is a button that
 * opens a gallery screen with the whole list.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the holder type so a subclass can supply a holder with extra views and still reuse
 * the grid-filling logic.
 */
public class PhotoDataBinder<T extends PhotoDataBinder.ViewHolder>
extends RecyclerViewDataBinder<T>
{

   private static final String TAG = PhotoDataBinder.class.getSimpleName();

   /**
    * Holds the assets shown full screen when a thumbnail is tapped.
    */
   private FullScreenImageLoader fullScreenImageLoader;
   /**
    * Thumbnail edge in pixels, read from a dimension resource; it decides how many thumbnails fit
    * across the grid.
    */
   private int thumbSize;

   protected DetailPhotosModel photos;
   private View.OnClickListener onPhotoClickListener;
   private String entityTableName;
   private String entityOid;

   /**
    * A null context throws IllegalStateException, since the context is needed here to build the
    * full-screen loader and read the thumbnail size.
    */
   public PhotoDataBinder(RecyclerViewDataBindAdapter parent, DetailPhotosModel model, String tableName, String oid, Context context)
   {
      super(parent);
      if(context == null)
      {
         throw new IllegalStateException("Context of " + this + "is null");
      }
      photos = model;
      fullScreenImageLoader = new FullScreenImageLoader(context, tableName, oid);
      entityTableName = tableName;
      entityOid = oid;
      thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
   }

   static class ViewHolder extends RecyclerView.ViewHolder
   {
      GridLayout gridLayout;

      public ViewHolder(View itemView)
      {
         super(itemView);
         gridLayout = (GridLayout) itemView.findViewById(R.id.photos_grid_layout);
      }
   }

   @Override
   public int getItemCount()
   {
      // The whole grid is a single adapter item, however many photos there are.
      return 1;
   }

   @Override
   public T newViewHolder(ViewGroup parent)
   {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_row_photos, parent, false);
      return (T) new ViewHolder(view);
   }

   @Override
   public void bindViewHolder(T holder, int position)
   {
      populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
   }

   /**
    * Posting waits until the grid has been laid out. Read during binding, getWidth can still be 0,
    * and the per-row count would then be wrong.
    */
   protected void populatePhotos(final GridLayout gridLayout, final List<Asset> photos)
   {
      gridLayout.post(new Runnable()
      {
         @Override
         public void run()
         {
            setupPhotoThumbs(gridLayout, gridLayout.getWidth(), photos);
         }
      });
   }

   private void setupPhotoThumbs(GridLayout gridLayout, int gridLayoutWidth, final List<Asset> photos)
   {
      LayoutInflater inflater = LayoutInflater.from(gridLayout.getContext());
      // Resetting before adding keeps the full-screen loader matched to exactly the list being
      // drawn, with nothing left over from an earlier bind.
      fullScreenImageLoader.clearAllAssets();
      fullScreenImageLoader.addAllAssets(photos);

      // Clears the cells of any earlier bind, so a rebound row starts empty instead of being
      // appended to.
      gridLayout.removeAllViews();

      // Example: a 1000 px wide grid with 200 px thumbnails fits 5 per row. A thumbnail size that
      // is not positive falls back to 1 and avoids dividing by zero.
      final int maxThumbsPerRow = thumbSize > 0 ? gridLayoutWidth / thumbSize : 1;
      boolean showingShowAllButton = photos.size() > maxThumbsPerRow;
      // With 5 per row and 7 photos, the button shows and 4 thumbnails are drawn, so thumbnails
      // plus button fill the 5 cells. With 5 photos or fewer, all of them are drawn and no button
      // is added.
      int maxPhotosToShow = showingShowAllButton ? maxThumbsPerRow - 1 : photos.size();

      for(Asset photo : photos)
      {
         // Only photos that are actually added count against the limit, because the counter is
         // decremented only in the non-empty-URL branch.
         if(maxPhotosToShow == 0)
         {
            break;
         }

         PendingImageLayout pendingImageLayout = (PendingImageLayout) inflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);

         // try to get thumbnail
         String thumbUrl;
         // When there is no dedicated thumbnail URL, one is derived from the full asset URL.
         if(TextUtils.isEmpty(photo.getThumbnailUrl()))
         {
            thumbUrl = BucketUtil.parseThumbBucketFlag(photo.getAssetUrl());
         }
         else
         {
            thumbUrl = photo.getThumbnailUrl();
         }

         // Photos with no usable URL are skipped: they get no cell and no click target.
         if(!TextUtils.isEmpty(thumbUrl))
         {
            pendingImageLayout.getImageView().setVisibility(View.VISIBLE);

            try
            {
               // An IllegalArgumentException from the loader is only logged; the cell is still
               // added and stays tappable.
               fetchPhotoWithGlide(pendingImageLayout, thumbUrl, true);
            }
            catch(IllegalArgumentException iae)
            {
               CCLogger.warn(TAG, "loadImage: " + iae.getMessage());
            }
            // The asset is stored as the view tag so the one shared click listener can tell which
            // photo was tapped.
            pendingImageLayout.setTag(photo);
            pendingImageLayout.setOnClickListener(getOnPhotoClickListener());
            gridLayout.addView(pendingImageLayout);
            maxPhotosToShow--;
         }
      }

      // Add the "Show All" button at the end
      if(showingShowAllButton)
      {
         View showAllButton = inflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);
         showAllButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // The gallery is addressed by an app URL carrying grid mode and the owning entity's
               // table name and oid. The full photo list travels as a parcelable extra, copied
               // into an ArrayList as Bundle requires.
               CompassUriBuilder urlBuilder = new CompassUriBuilder("nx://gallery");
               urlBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
               urlBuilder.appendQueryParameter("tableName", entityTableName);
               urlBuilder.appendQueryParameter("oid", entityOid);

               Bundle extrasOfIntent = new Bundle();
               extrasOfIntent.putParcelableArrayList("allPhotos", new ArrayList<Asset>(photos));

               IntentBuilder intentBuilder = new IntentBuilder();
               Intent intentToStartActivity = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), urlBuilder.toString());
               intentToStartActivity.putExtras(extrasOfIntent);
               v.getContext().startActivity(intentToStartActivity);
            }
         });
         gridLayout.addView(showAllButton);
      }
   }

   /**
    * Loads one thumbnail; isFirstRequest decides whether a failure earns the single retry.
    */
   private void fetchPhotoWithGlide(final PendingImageLayout pendingImageLayout, final String loadUrl, final boolean isFirstRequest)
   {
      final Context context = pendingImageLayout.getImageView().getContext();

      // Skips loading when there is no context or the activity is finishing, which also keeps a
      // delayed retry from starting on a closing screen.
      if(context == null || context instanceof AppCompatActivity && ((AppCompatActivity) context).isFinishing())
      {
         return;
      }

      TintableTarget tintableTarget = new TintableTarget(
              pendingImageLayout.getImageView(),
              false,
              R.color.cc_super_light_grey);

      ImageLoader.loadImage(tintableTarget, loadUrl, new ImageLoader.Options()
      {{
            centerCrop = true;
            listener = new RequestListener< Drawable >()
            {

               @Override
               public boolean onLoadFailed(GlideException e, Object targetUrl, Target< Drawable > target, boolean isFirstResource)
               {
                  // The first failure schedules exactly one more attempt after the configured
                  // delay, with isFirstRequest false. A second failure shows the error icon
                  // instead.
                  if(isFirstRequest)
                  {
                     // Retry once after a delay
                     ThreadUtil.runOnMainThreadDelayed(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           fetchPhotoWithGlide(pendingImageLayout, loadUrl, false);
                        }
                     }, context.getResources().getInteger(R.integer.glide_retry_timeout));
                  }
                  else
                  {
                     target.onLoadFailed(pendingImageLayout.getContext().getDrawable(R.drawable.icon_photo_error));
                  }
                  // Returning true tells Glide the failure is already handled, so it does not
                  // apply its own failure handling to the target.
                  return true;
               }

               @Override
               public boolean onResourceReady(Drawable resource, Object model, Target< Drawable > target, DataSource dataSource, boolean isFirstResource)
               {
                  // Returning false lets Glide set the loaded drawable on the target as usual.
                  return false;
               }
            };
         }});
   }

   /**
    * Created once on first use and shared by every thumbnail. It reads the tapped view's tag and
    * ignores any view whose tag is not an Asset.
    */
   private View.OnClickListener getOnPhotoClickListener()
   {
      if(onPhotoClickListener == null)
      {
         onPhotoClickListener = new View.OnClickListener()
         {

            @Override
            public void onClick(View v)
            {
               if(v.getTag() instanceof Asset)
               {
                  fullScreenImageLoader.show((Asset) v.getTag());
               }
            }
         };
      }
      return onPhotoClickListener;
   }
}
