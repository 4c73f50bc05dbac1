/*
 * Shows the launch items from EventGuideItemsModel.findShown as a vertical list, added to the
 * activity's container view. The list starts empty. A task on the thread pool loads the items;
 * back on the main thread it refills the shared launchItems list and tells the adapter to redraw.
 * Each row is a MoreListItemBinding, kept in its view's tag so that binding can reuse it.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.databinding.MoreListItemBinding;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" tab of NAX events (nx://more): the event's launch items the user may see, as a list; each opens
 * through the access rules.
 */
public class MoreActivity extends GuideActivity {

    /**
     * Shared by the adapter and the loader. Both touch it only on the main thread, in the adapter
     * callbacks and in onPostExecute.
     */
    private final List<LaunchItem> launchItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                MoreListItemBinding binding = MoreListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(binding.getRoot()) {
                };
                // Any app resource id can serve as a tag key. It must match the key read back in
                // onBindViewHolder.
                holder.itemView.setTag(R.id.more_list_item_title, binding);
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MoreListItemBinding binding = (MoreListItemBinding) holder.itemView.getTag(R.id.more_list_item_title);
                binding.setLaunchItem(launchItems.get(position));
                // Applies the item at once instead of on the next frame, so the row is measured
                // with its real content.
                binding.executePendingBindings();
            }

            @Override
            public int getItemCount() {
                return launchItems.size();
            }
        });
        ((ViewGroup) findViewById(R.id.container)).addView(list);

        new AsyncTask<Void, Void, List<LaunchItem>>() {
            @Override
            protected List<LaunchItem> doInBackground(Void... voids) {
                return EventGuideItemsModel.findShown();
            }

            @Override
            protected void onPostExecute(List<LaunchItem> items) {
                // Refills the same list object the adapter reads instead of replacing it.
                launchItems.clear();
                launchItems.addAll(items);
                list.getAdapter().notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
