/*
 * Shows a single text row in a layout chosen by the caller, and drops out of the list entirely
 * while the text is empty.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

public class SimpleTextDataBinder extends RecyclerViewDataBinder< SimpleTextDataBinder.ViewHolder >
{
   private String text;
   private final int layoutId;
   private final int textViewId;
   /**
    * Zero means no automation id; any other value replaces the text view's id after lookup.
    */
   private final int automationId;

   public SimpleTextDataBinder( RecyclerViewDataBindAdapter parent, int layoutId, int textViewId, String text, int automationId )
   {
      super( parent );
      this.text = text;
      this.layoutId = layoutId;
      this.textViewId = textViewId;
      this.automationId = automationId;
   }

   public SimpleTextDataBinder( RecyclerViewDataBindAdapter parent, int layoutId, int textViewId, String text )
   {
      this( parent, layoutId, textViewId, text, 0 );
   }

   /**
    * Not static, so it can read the binder's layout-specific view ids.
    */
   class ViewHolder extends RecyclerView.ViewHolder
   {
      TextView textView;

      public ViewHolder( View itemView )
      {
         super( itemView );

         textView = ( TextView ) itemView.findViewById( textViewId );
         if( automationId != 0 )
         {
            // Must come after findViewById, because the lookup needs the view's original id.
            textView.setId( automationId );
         }
      }
   }

   @Override
   public ViewHolder newViewHolder( ViewGroup parent )
   {
      View view = LayoutInflater.from( parent.getContext() ).inflate( layoutId, parent, false );
      return new ViewHolder( view );
   }

   @Override
   public void bindViewHolder( ViewHolder holder, int position )
   {
      holder.textView.setText( text );
   }

   public void setText( String text )
   {
      this.text = text;
      // A rebind is needed because the row count switches between 0 and 1 as the text empties or
      // fills.
      notifyBinderDataSetChanged();
   }

   @Override
   public int getItemCount()
   {
      // Null or empty text yields no row at all, rather than a blank one.
      return TextUtils.isEmpty( text ) ? 0 : 1;
   }
}
