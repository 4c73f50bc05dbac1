/*
 * Binds one row per presenter, showing an avatar image or initials, the display name, title and
 * company, and a role with a default fallback. Each row's view is tagged with the person's oid.
 * One shared click listener reads that tag to open the person's detail screen through an app URL.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

import java.util.List;

public class PresenterDataBinder
extends RecyclerViewDataBinder< PresenterDataBinder.ViewHolder >
{

   /**
    * Read directly for the row count and for binding each position, so the binder never keeps its
    * own copy.
    */
   private List< Presenter > list;
   private View.OnClickListener clickListener;

   public PresenterDataBinder(RecyclerViewDataBindAdapter parent, List< Presenter > list)
   {
      super(parent);
      this.list = list;
   }

   static class ViewHolder
   extends RecyclerView.ViewHolder
   {
      PersonAvatarPendingImageLayout avatarLayout;
      TextView name;
      TextView title;
      TextView type;
      View divider;

      public ViewHolder(View itemView)
      {
         super(itemView);

         avatarLayout = (PersonAvatarPendingImageLayout) itemView.findViewById(R.id.view_session_detail_presenter_avatar_container);
         name = (TextView) itemView.findViewById(R.id.view_session_detail_presenter_name);
         title = (TextView) itemView.findViewById(R.id.view_session_detail_presenter_title);
         type = (TextView) itemView.findViewById(R.id.view_session_detail_presenter_type);
         divider = itemView.findViewById(R.id.view_session_detail_presenter_divider);
      }
   }

   @Override
   public int getItemCount()
   {
      return list.size();
   }

   @Override
   public ViewHolder newViewHolder(ViewGroup parent)
   {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_presenters, parent, false);
      return new ViewHolder(view);
   }

   @Override
   public void bindViewHolder(ViewHolder holder, int position)
   {
      Presenter data = list.get(position);

      holder.itemView.setTag(data.getPersonOid());
      // The divider is hidden only under the last row. For example, with 3 presenters rows 0 and 1
      // show it and row 2 does not.
      holder.divider.setVisibility(list.size()-1 == position ? View.GONE : View.VISIBLE);

      String thumbUrl = data.getAvatarUrl();
      // With an avatar URL, the initials are hidden and the progress and image views shown while
      // the image loads. Without one, the initials stand in and both are hidden. Each branch sets
      // all three views, so a recycled holder never keeps another presenter's avatar state.
      if(!TextUtils.isEmpty(thumbUrl))
      {
         holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
         holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
         holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
         ImageLoader.loadImage(
                 new TintableTarget(
                         holder.avatarLayout.getImageView(),
                         false,
                         R.color.cc_super_light_grey),
                 thumbUrl, new ImageLoader.Options(){{
                  crossFade = true;
               }});
      }
      else
      {
         holder.avatarLayout.getInitialsTextView().setText(data.getInitials());
         holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
         holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
         holder.avatarLayout.getImageView().setVisibility(View.GONE);
      }

      if(!TextUtils.isEmpty(data.getDisplayName()))
      {
         holder.name.setText(data.getDisplayName());
      }

      // The title view collapses when there is no title or company text, so the row does not keep
      // an empty line.
      String presenterTitle = data.getTitleAndCompany();
      if(TextUtils.isEmpty(presenterTitle))
      {
         holder.title.setVisibility(View.GONE);
      }
      else
      {
         holder.title.setText(presenterTitle);
         holder.title.setVisibility(View.VISIBLE);
      }

      // A missing role falls back to a default string resource rather than leaving the view blank.
      if(!TextUtils.isEmpty(data.getRole()))
      {
         holder.type.setText(data.getRole());
      }
      else
      {
         holder.type.setText(holder.type.getContext().getString(R.string.session_detail_presenter_role_default));
      }

      // Every row gets the same listener instance; what a tap opens depends only on the tag set
      // above.
      holder.itemView.setOnClickListener(getOnClickListener());
   }

   /**
    * Built once on first use. The cast relies on the tag being the person oid string set in
    * bindViewHolder, and "people" selects the table in the detail URL.
    */
   private View.OnClickListener getOnClickListener()
   {
      if(clickListener == null)
      {
         clickListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               String detailUrl = NavigatorUrl.detailUrlWithTableNameAndOid("people", (String) v.getTag());
               IntentBuilder builder = new IntentBuilder();
               Intent intent = builder.buildBaseActivityIntentFromNxUrl(v.getContext(), detailUrl);
               v.getContext().startActivity(intent);
            }
         };
      }
      return clickListener;
   }
}
