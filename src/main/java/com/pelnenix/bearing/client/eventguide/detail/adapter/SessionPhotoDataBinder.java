/*
 * Extends the photo grid row with three mutually exclusive states: a loading spinner, an empty
 * state with a capture-photo button, and the thumbnail grid. setLoading and setPhotos change what
 * is shown and ask the adapter to rebind. Each bind then picks one state, checking loading first.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

public class SessionPhotoDataBinder extends PhotoDataBinder<SessionPhotoDataBinder.ViewHolder>
{
   /**
    * While true, the spinner wins over every other state, whatever the photo count or network
    * status.
    */
   private boolean isLoading;

   public SessionPhotoDataBinder(RecyclerViewDataBindAdapter parent, DetailPhotosModel model,
                                 String tableName, String oid, Context context)
   {
      super(parent, model, tableName, oid, context);
   }

   static class ViewHolder extends PhotoDataBinder.ViewHolder
   {
      View emptyStateContainer;
      ProgressBar progressBar;
      View cameraButton;

      public ViewHolder(View itemView)
      {
         super(itemView);
         emptyStateContainer = itemView.findViewById(R.id.photo_section_empty_state_container);
         progressBar = (ProgressBar) itemView.findViewById(R.id.photo_section_progress_bar);
         cameraButton = itemView.findViewById(R.id.view_session_detail_capture_photo);
      }
   }

   @Override
   public int getItemCount()
   {
      return 1;
   }

   @Override
   public ViewHolder newViewHolder(ViewGroup parent)
   {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_photos, parent, false);
      return new ViewHolder(view);
   }

   @Override
   public void bindViewHolder(ViewHolder holder, int position)
   {
      // Order matters: loading first, then empty or offline, then content. With no network the
      // empty state shows even when photos exist.
      if (isLoading)
      {
         showSpinner(holder);
      }
      else if((photos.getAllPhotosCount() <= 0) || !NetworkAvailabilityCheck.isNetworkAvailable())
      {
         showEmptyState(holder);
      }
      else
      {
         showPhotoContent(holder);
         // Only the content state rebuilds the grid; the other two states just hide it.
         populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
      }
   }

   private void showSpinner(ViewHolder holder)
   {
      holder.emptyStateContainer.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.VISIBLE);
      holder.progressBar.setIndeterminate(true);
      holder.gridLayout.setVisibility(View.GONE);
   }

   private void showEmptyState(ViewHolder holder)
   {
      holder.emptyStateContainer.setVisibility(View.VISIBLE);
      holder.progressBar.setVisibility(View.GONE);
      holder.gridLayout.setVisibility(View.GONE);
      // The capture button forwards to the model's session callback when there is one. With no
      // callback, a tap does nothing.
      holder.cameraButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            SessionDetailMainCallback sessionDetailMainCallback = photos.getSessionDetailMainCallback();
            if(sessionDetailMainCallback != null)
            {
               sessionDetailMainCallback.bottomButtonClicked(4);
            }
         }
      });
   }

   private void showPhotoContent(ViewHolder holder)
   {
      holder.emptyStateContainer.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.gridLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Each setter triggers a rebind, so the new state shows at once.
    */
   public void setLoading(boolean loading)
   {
      isLoading = loading;
      notifyBinderDataSetChanged();
   }

   public void setPhotos(DetailPhotosModel photos)
   {
      // Replaces the model that the base class also binds from, since the field is shared.
      this.photos = photos;
      notifyBinderDataSetChanged();
   }
}
