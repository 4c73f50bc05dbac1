/*
 * Shows inbox conversations as cards in a RecyclerView, one per InboxItem, and replaces the whole
 * list through swapData. Each card shows the item's attendee avatar and name, its message text and
 * a timestamp from InboxTimestampFormatter, with unread entries in bold. Tapping a card asks the
 * view model to open a send-message screen for that message's channel and counterpart.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.model.InboxItem;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.util.InboxTimestampFormatter;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.List;

import org.json.JSONException;

public class MyMessagesRecyclerAdapter extends RecyclerView.Adapter<MyMessagesRecyclerAdapter.ItemViewHolder> {
  private static final String TAG = "MyMessagesRecyclerAdapter";

  private MyMessagesViewModel viewModel;
  private List<InboxItem> data;

  public MyMessagesRecyclerAdapter(MyMessagesViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.list_item_inbox_card, parent, false);
    return new ItemViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, final int position) {
    // Called only for positions below getItemCount, which stays zero until swapData supplies a
    // list, so data is set by the time this runs.
    holder.bindView(data.get(position));
  }

  @Override
  public int getItemCount() {
    return data != null? data.size():0;
  }

  /**
   * The list is kept by reference and every row is rebound; no diffing is done.
   */
  public void swapData(List<InboxItem> items) {
    this.data = items;
    notifyDataSetChanged();
  }

  class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    RoundedLoadableImageView avatarView;
    TextView attendeeView;
    TextView dateView;
    TextView messageContentView;
    /**
     * Message of the last bound item, read later by onClick.
     */
    Message message;
    ItemViewHolder(View itemView) {
      super(itemView);
      avatarView = (RoundedLoadableImageView)itemView.findViewById(R.id.list_item_async_image);
      attendeeView = (TextView)itemView.findViewById(R.id.messaging_author);
      messageContentView = (TextView)itemView.findViewById(R.id.message_content);
      dateView = (TextView)itemView.findViewById(R.id.message_date);
      itemView.setOnClickListener(this);
    }

    void bindView(InboxItem item) {
      Attendee participant = item.getAttendee();
      // With no attendee a null URL is passed, and the round default avatar is set as the
      // placeholder.
      String avatarUrl = participant != null ? participant.getAvatarUrl() : null;
      ImageLoader.loadImage(avatarView, avatarUrl, new ImageLoader.Options() {
        {
          this.fitCenter = true;
          this.dontAnimate = true;
          this.placeHolderId = R.drawable.default_avatar_round;
        }
      });
      String attendeeStr = participant != null ? participant.fullNameWithSuffix() : null;
      // A null or empty name falls back to a localized name-unavailable string.
      if (!TextUtils.isEmpty(attendeeStr)){
        attendeeView.setText(attendeeStr);
      } else {
        Context context = ApplicationDelegate.getContext();
        attendeeView.setText(context.getString(R.string.messaging_errors_name_unavailable));
      }

      try {
        message = item.getMessage();

        // Unread messages get a bold date and name and the new-message text color; read ones are
        // reset to normal, which matters because holders are recycled across items.
        if (message.isRead()) {
          dateView.setTypeface(null, Typeface.NORMAL);
          attendeeView.setTypeface(null, Typeface.NORMAL);
          messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(),
                                                                 R.color.cc_inbox_message_text_old));
        } else {
          dateView.setTypeface(null, Typeface.BOLD);
          attendeeView.setTypeface(null, Typeface.BOLD);
          messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(),
                                                                 R.color.cc_inbox_message_text_new));
        }

        messageContentView.setText(message.getText());

        // A new formatter is built on each bind, from the application context rather than from the
        // view's context.
        InboxTimestampFormatter formatter = new InboxTimestampFormatter(ApplicationDelegate.getContext());
        dateView.setText(formatter.timestampForTime(message.getSendDate()));

      } catch(JSONException e) {
        CCLogger.error(TAG, "bindView", "Unable to bind view.", e );
      }
    }

    @Override
    public void onClick(View v) {
      // The counterpart is the message's other participant relative to the signed-in user's oid; a
      // tap where none is found does nothing.
      String channelResponder = message.getOtherOid( User.getInstance().getOid() );
      if (!TextUtils.isEmpty(channelResponder)) {
        String channelName =  message.getChannel();
        viewModel.openSendMessageFragment(channelResponder, channelName);
      }
    }
  }
}
