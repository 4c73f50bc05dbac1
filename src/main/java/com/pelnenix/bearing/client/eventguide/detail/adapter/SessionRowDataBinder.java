/*
 * Binds one row per sub-session, showing its name, an optional presenter list and its start and
 * end time in the selected event's time zone. Each row is tagged with the session oid. A single
 * shared click listener uses that tag to open the session's detail screen.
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
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

public class SessionRowDataBinder
extends RecyclerViewDataBinder< SessionRowDataBinder.ViewHolder >
{

   /**
    * Read directly for the row count and for binding each position.
    */
   private List< SessionRow > list;
   private View.OnClickListener clickListener;

   public SessionRowDataBinder( RecyclerViewDataBindAdapter parent, List< SessionRow > list )
   {
      super( parent );
      this.list = list;
   }

   static class ViewHolder
   extends RecyclerView.ViewHolder
   {
      TextView title;
      TextView name;
      TextView time;
      View divider;

      public ViewHolder( View itemView )
      {
         super( itemView );

         title = ( TextView ) itemView.findViewById( R.id.view_session_detail_subsession_row_title );
         name = ( TextView ) itemView.findViewById( R.id.view_session_detail_subsession_row_name );
         time = ( TextView ) itemView.findViewById( R.id.view_session_detail_subsession_row_time );
         divider = itemView.findViewById( R.id.view_session_detail_subsessions_divider );
      }
   }

   @Override
   public int getItemCount()
   {
      return list.size();
   }

   @Override
   public ViewHolder newViewHolder( ViewGroup parent )
   {
      View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.view_session_detail_row_sessions, parent, false );
      return new ViewHolder( view );
   }

   @Override
   public void bindViewHolder( ViewHolder holder, int position )
   {
      SessionRow data = list.get( position );

      holder.itemView.setTag( data.getOid() );
      // The divider is hidden only on the final row; with 4 sessions, only row 3 omits it.
      holder.divider.setVisibility( list.size() - 1 == position ? View.GONE : View.VISIBLE );

      holder.title.setText( data.getName() );
      // The presenter line is shown or hidden on every bind, so a recycled row never keeps a
      // previous session's presenters.
      if( !TextUtils.isEmpty( data.getPresenterList() ) )
      {
         holder.name.setText( data.getPresenterList() );
         holder.name.setVisibility( View.VISIBLE );
      }
      else
      {
         holder.name.setVisibility( View.GONE );
      }

      // Start and end are formatted together using the selected event's time zone, passing true as
      // the formatter's last flag.
      holder.time.setText( DateUtility.formatDisplayableStartAndEndDate(
              data.getStartDatetime(),
              data.getEndDatetime(),
              Event.getSelectedEventTimeZone(),
              true ) );

      // All rows share one listener; the tag set above decides which session opens.
      holder.itemView.setOnClickListener( getOnClickListener() );
   }

   /**
    * Created once on first use. It casts the tag to the oid string and opens the "activities"
    * detail URL for it.
    */
   private View.OnClickListener getOnClickListener()
   {
      if( clickListener == null )
      {
         clickListener = new View.OnClickListener()
         {
            @Override
            public void onClick( View v )
            {
               String detailUrl = NavigatorUrl.detailUrlWithTableNameAndOid( "activities", ( String ) v.getTag() );
               IntentBuilder builder = new IntentBuilder();
               Intent intent = builder.buildBaseActivityIntentFromNxUrl( v.getContext(), detailUrl );
               v.getContext().startActivity( intent );
            }
         };
      }
      return clickListener;
   }
}
