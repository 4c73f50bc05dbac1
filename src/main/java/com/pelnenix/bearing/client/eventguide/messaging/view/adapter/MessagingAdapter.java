/*
 * Adapts a MessagingModel into a list of chat bubbles with two layouts, one for each message
 * direction. setModel swaps the model and refreshes the list, and count and item lookups read
 * through to the model, returning zero or null while none is set. getView picks the layout from
 * the message type and reuses a recycled row only when its holder was built for the same type,
 * then fills in the text and a formatted send date. Holders style the bubble once, at inflation,
 * so binding a row only sets its text.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;

public class MessagingAdapter extends ADataSourceAdapter {
  private static String TAG = "MessagingAdapter";
  /**
   * A SENT message maps to the receiver layout and a RECEIVED one to the sender layout;
   * getItemViewType returns the raw type value, so these constants must equal those values.
   */
  private static final int RECEIVER = Message.Type.SENT.getVal();
  private static final int SENDER = Message.Type.RECEIVED.getVal();

  private MessagingModel model;
  private LayoutInflater inflater;
  private WeakReference<Context>  contextRef;
  private ILoadable senderLoadable;

  public MessagingAdapter(Context context, ILoadable loadable) {
    this.inflater = LayoutInflater.from(context);
    this.contextRef = new WeakReference<Context>(context);
    this.senderLoadable = loadable;
  }

  public void setModel(MessagingModel model) {
    this.model = model;
    notifyDataSetChanged();
  }

  public int getCount() {
    if (model == null) return 0;
    return model.getCount();
  }

  public Object getItem(int position) {
    if (model == null) return null;
    return model.getItem(position);
  }

  @Override
  public int getItemViewType(int position) {
    Message item = (Message)getItem(position);
    if (item != null) {
      return item.getType().getVal();
    }

    // Rows without an item fall back to the sender layout.
    return SENDER;
  }

  public View getView(int position, View convertView, ViewGroup container) {
    int viewType = getItemViewType(position);

    final MessageViewHolder holder;
    // A recycled view is reused only if its holder's type equals this row's type; for example, a
    // SENT row given a view inflated for a RECEIVED row is reinflated with the receiver layout.
    if (convertView == null || ((MessageViewHolder)convertView.getTag()).getViewType() != viewType) {
      if (viewType == SENDER) {
        convertView = inflater.inflate(R.layout.list_item_message_sender, container, false);
        holder = new SenderViewHolder();
      } else {
        convertView = inflater.inflate(R.layout.list_item_message_receiver, container, false);
        holder = new ReceiverViewHolder();
      }
      holder.bind(convertView);
      convertView.setTag(holder);
    } else {
      holder = (MessageViewHolder)convertView.getTag();
    }

    Object item = getItem(position);

    if (item instanceof Message) {
      loadView(holder, (Message) item, position);
    }

    return convertView;
  }

  private void loadView(MessageViewHolder holder, Message message, int position) {
    if (holder == null || message == null){
      CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder +
                       ", message = " + message);

     return;
    }

    // Reading the text or the send date may throw JSONException; both fields are then blanked so
    // that a recycled row shows no stale content.
    try {
      holder.messageText.setText(message.getText());
      holder.messageText.setTextIsSelectable(true);
      Date date = new Date(message.getSendDate());
      String formattedDate = DateUtility.MESSAGE_DATE_FORMATTER.format(date);
      holder.extraMessageText.setText(formattedDate);
    } catch (JSONException e) {
      CCLogger.error(TAG, "loadView", "", e);
      holder.messageText.setText("");
      holder.extraMessageText.setText("");
    }
  }

  @Override
  public int getViewTypeCount() {
    return super.getViewTypeCount() + 1;
  }

  @Override
  public boolean isEmpty() {
    return model == null || model.getCount() == 0;
  }

  @Override
  public long getItemId(int i) {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  abstract class MessageViewHolder {
    int large;
    int small;

    int viewType;
    StyledTextView messageText;
    StyledTextView extraMessageText;

    /**
     * Padding sizes are read once per holder, when its view is inflated.
     */
    MessageViewHolder(int viewType) {
      this.viewType = viewType;
      this.large = convertDpToPixels(R.dimen.padding_message_large);
      this.small = convertDpToPixels(R.dimen.padding_message_small);
    }

    void bind(View view) {
      messageText = (StyledTextView)view.findViewById(R.id.message);
      extraMessageText = (StyledTextView)view.findViewById(R.id.extra_message);
    }

    final int getViewType() { return viewType; }

    /**
     * Despite the dp wording, getDimensionPixelSize returns a dimension resource already converted
     * to whole pixels; -1 is returned once the adapter's context has been collected.
     */
    protected int convertDpToPixels(int resource) {
      Context context = contextRef.get();
      if (context != null) {
        Resources r = context.getResources();
        return r.getDimensionPixelSize(resource);
      }
      return -1;
    }
  }

  class SenderViewHolder extends MessageViewHolder {
    RoundedLoadableImageView avatar;

    SenderViewHolder() {
      super(SENDER);
    }

    @Override
    void bind(View view) {
      super.bind(view);
      messageText.setBackgroundResource(R.drawable.grey);
      // Gives the grey bubble a larger left padding; the receiver holder mirrors this with a
      // larger right padding on blue.
      messageText.setPadding(large, small, small, small);
      avatar = (RoundedLoadableImageView)view.findViewById(R.id.sender_thumbnail);
      // Every sender row shows the same avatar, the loadable given to the constructor, which is
      // loaded once when the row is inflated.
      avatar.load(senderLoadable);
    }

  }

  class ReceiverViewHolder extends MessageViewHolder {

    ReceiverViewHolder() {
      super(RECEIVER);
    }

    @Override
    void bind(View view) {
      super.bind(view);
      messageText.setBackgroundResource(R.drawable.blue);
      messageText.setPadding(small, small, large, small);
    }

  }

}
