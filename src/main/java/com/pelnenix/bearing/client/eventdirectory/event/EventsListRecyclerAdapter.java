/*
 * Feeds a RecyclerView from one flat list that mixes Calendar month headers and LightWeightEvent
 * rows, plus one trailing load-more spinner row while hasMore is set. View types are the layout
 * resource ids themselves, so the value from getItemViewType goes straight into inflate in
 * onCreateViewHolder. Each event row is bound with whether its oid is in the downloaded set, and
 * that flag picks the download or open button, allows swiping to reveal delete and gates the
 * delete click. swapData and swapDownloadedEvent replace state and redraw everything, while
 * removeAnEvent drops one row and its month header when that event was the month's only one.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {

    /**
     * Entries in display order; a Calendar becomes a header row and any other entry is treated as
     * an event row.
     */
    private List<Object> data;
    /**
     * Oids of downloaded events; when null, no event counts as downloaded.
     */
    private Set<String> downloadedEventOids;
    /**
     * While true, getItemCount reports one position past the end of data, which renders as the
     * spinner.
     */
    private boolean hasMore;
    /**
     * Handed to each ItemViewHolder when it is created, so setting a new listener only reaches
     * holders created afterwards.
     */
    private IEventAction eventActionListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.list_header_title);
        }
    }

    /**
     * Swipe support is tied to the bound download state: only downloaded rows are swipable, and
     * the swipe distance is the delete action's width.
     */
    public class ItemViewHolder extends ViewHolder implements View.OnClickListener, BindableView, ISwipable, Extension {

        View contentView;
        View actionDelete;

        //UI components
        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        View divider;
        StyledImageView downloadButton; //Shown when the event hasn't been downloaded.
        TextView openButton; //Shown when the event has been downloaded.

        /**
         * item and isDownloaded are set at the end of each bindView, so clicks always act on the
         * most recent binding of this recycled holder.
         */
        private LightWeightEvent item;
        private boolean isDownloaded;
        IEventAction eventActionListener;

        public ItemViewHolder(View itemView, IEventAction eventActionListener) {
            super(itemView);
            this.contentView = itemView.findViewById(R.id.content_view);
            this.contentView.setClickable(true);
            this.actionDelete = itemView.findViewById(R.id.action_delete);
            this.eventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            this.eventName = (TextView) itemView.findViewById(R.id.event_name);
            this.eventLocality = (TextView) itemView.findViewById(R.id.event_locality);
            this.eventTime = (TextView) itemView.findViewById(R.id.event_time);
            this.divider = itemView.findViewById(R.id.divider);
            this.downloadButton = (StyledImageView) itemView.findViewById(R.id.event_action_download);
            this.openButton = (TextView) itemView.findViewById(R.id.event_action_open);
            this.eventActionListener = eventActionListener;

            // Both click targets share onClick, which tells them apart by view id.
            this.actionDelete.setOnClickListener(this);
            this.contentView.setOnClickListener(this);
        }

        @Override
        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider) {
            Context context = itemView.getContext();

            eventLocality.setText(item.getLocality());

            String timeString = DateUtility.formatDateRange(context,
                    item.getStartDate().getTimeInMillis(), item.getEndDate().getTimeInMillis(), null);
            eventTime.setText(timeString);

            // For previews, the bold span covers only the prefix characters; with a 7-character
            // prefix, characters 0 to 7 are bold and the space and name stay plain.
            if (item.getIsPreview()){
                String previewPrefix = context.getString(R.string.spaces_event_name_preview_prefix);
                String eventNameWithPrefix = previewPrefix + " " + item.getName();
                SpannableString eventPrefixInBold = new SpannableString(eventNameWithPrefix);
                eventPrefixInBold.setSpan(new StyleSpan(Typeface.BOLD), 0, previewPrefix.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                eventName.setText(eventPrefixInBold);
            } else {
                eventName.setText(item.getName());
            }

            ImageLoader.loadImage(eventIcon, item.getIconUrl(), new ImageLoader.Options() {
                { fitCenter = true; }
            });

            // Exactly one of the two buttons is visible; both branches set both views because
            // holders are reused for rows in the other state.
            if (isDownloaded) {
                downloadButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                if (ApplicationDelegate.isCustomApp()) {
                    openButton.setTextColor(context.getResources().getColor(R.color.app_button_color));
                }
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
                if (ApplicationDelegate.isCustomApp()) {
                    downloadButton.setTint(R.color.app_button_color);
                    downloadButton.refreshThemeValues();
                }
            }

            // Set in both directions because a recycled holder may still show the previous row's
            // divider.
            if (showDivider) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored.
            if (eventActionListener != null) {
                switch (v.getId()) {
                    case R.id.content_view:
                        eventActionListener.openEvent(item, isDownloaded);
                        break;
                    case R.id.action_delete:
                        // Delete is ignored for events that are not downloaded, matching
                        // isSwipable.
                        if (isDownloaded) {
                            eventActionListener.deleteEvent(item);
                        }
                        break;
                }
            }
        }

        @Override
        public boolean isSwipable() {
            return isDownloaded;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            // Reads 0 until the delete view has been laid out.
            return actionDelete.getWidth();
        }
    }

    private interface BindableView {

        void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider);
    }

    @Override
    public EventsListRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it is inflated directly; attachToRoot is false because the
        // RecyclerView attaches the view itself.
        View eventView = LayoutInflater.from(parent.getContext())
                .inflate(
                        viewType,
                        parent,
                        false);

        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case R.layout.events_list_item:
                viewHolder = new ItemViewHolder(eventView, eventActionListener);
                break;
            case R.layout.events_list_header:
                viewHolder = new HeaderViewHolder(eventView);
                break;
            // Reached for the spinner layout; a plain ViewHolder gets no binding in
            // onBindViewHolder.
            default:
                viewHolder = new ViewHolder(eventView);
        }
        return (EventsListRecyclerAdapter.ViewHolder) viewHolder;
    }

    @Override
    public void onBindViewHolder(EventsListRecyclerAdapter.ViewHolder holder,
                                 int position) {
        // Header rows read a Calendar from data, event rows read a LightWeightEvent, and the
        // spinner row matches neither branch and is left as inflated.
        if (holder instanceof HeaderViewHolder) {
            final String eventHeaderFormat = "MMMM yyyy";
            // The locale picks the best field order for month and year, and the formatter is built
            // again on every header bind.
            final SimpleDateFormat monthFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), eventHeaderFormat), Locale.getDefault());
            Calendar calendarItem = (Calendar) data.get(position);
            ((HeaderViewHolder) holder).title.setText(monthFormat.format(calendarItem.getTime()));
        } else if (holder instanceof BindableView) {
            BindableView bindableHolder = (BindableView) holder;
            LightWeightEvent item = (LightWeightEvent) data.get(position);
            // Looks at the next row's type; positions past data map to the spinner layout, not a
            // header.
            int viewType = getItemViewType(position + 1);
            // Example with 3 entries and hasMore false: at position 2 the next type is the spinner
            // and 3 equals getItemCount(), so no divider; with hasMore true, the divider shows
            // above the spinner.
            boolean showingDivider = viewType != R.layout.events_list_header && (hasMore || position + 1 != getItemCount()); //Actually, a header is a divider.
            bindableHolder.bindView(item, downloadedEventOids != null && downloadedEventOids.contains(item.getOid()), showingDivider);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the spinner alone can still be shown.
        int count = data != null ? data.size() : 0;
        if (hasMore) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position out of range, including -1 and the extra hasMore position, yields the
        // spinner layout; removeAnEvent relies on this when it checks neighbours.
        if (data != null && position <= data.size() - 1 && position >= 0) {
            Object item = data.get(position);
            if (item instanceof Calendar) {
                return R.layout.events_list_header;
            } else {
                return R.layout.events_list_item;
            }
        }
        return R.layout.sw_load_more_spinner;
    }

    public void setHasMore(boolean hasMore) {
        // Returns early when the flag is unchanged, so no insert or remove is reported twice.
        if (this.hasMore == hasMore) {
            return;
        }
        this.hasMore = hasMore;
        if (hasMore) {
            // The flag is already updated, so with 5 entries the count is now 6 and the spinner is
            // inserted at 5; when turning it off, the count drops to 5, which is the position the
            // spinner held.
            notifyItemInserted(getItemCount() - 1);
        } else {
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Replaces the list reference and redraws every row, including headers.
     */
    public void swapData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row so download state, buttons and swipability follow the new set.
     */
    public void swapDownloadedEvent(Set<String> downloadedEventOids) {
        this.downloadedEventOids = downloadedEventOids;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction actionListener) {
        this.eventActionListener = actionListener;
    }

    public void removeAnEvent(LightWeightEvent eventObject) {
        // Returns without notifying when no event with that oid is in the list.
        int index = getItemPosition(eventObject);
        if (index == -1) return;

        boolean shouldRemoveHeaderItem = false;
        // The event is the only one under its header when neither neighbour is an event row.
        // Example: in [H1, E1, H2, E2], removing E1 at index 1 has H1 and H2 as neighbours, and
        // removing E2 at index 3 has H2 and the out-of-range spinner type.
        if (getItemViewType(index - 1) != R.layout.events_list_item
                && getItemViewType(index + 1) != R.layout.events_list_item) {
            shouldRemoveHeaderItem = true;
        }

        // The event goes first; the header sits at a lower index, so it stays at index - 1.
        data.remove(index);
        int realIndex = index;
        int removedCount = 1;

        // In the first example, H1 and E1 go and positions 0 to 1 are reported with realIndex 0
        // and removedCount 2.
        if (shouldRemoveHeaderItem) {
            if (index - 1 >= 0) {
                if (getItemViewType(index - 1) == R.layout.events_list_header) {
                    data.remove(index - 1);
                    realIndex -= 1;
                    removedCount = 2;
                }
            }
        }

        // The header and event are adjacent, so one range notification covers both.
        notifyItemRangeRemoved(realIndex, removedCount);
    }

    /**
     * Linear search matching by oid equality and returning the first match; header entries are
     * skipped.
     */
    private int getItemPosition(LightWeightEvent object) {
        if (data == null) return -1;

        for (int i = 0; i < data.size(); i++) {
            Object item = data.get(i);
            if (item instanceof LightWeightEvent) {
                LightWeightEvent eventObject = (LightWeightEvent) item;
                if (eventObject.getOid().equals(object.getOid())) {
                    return i;
                }
            }
        }

        return -1;
    }
}
