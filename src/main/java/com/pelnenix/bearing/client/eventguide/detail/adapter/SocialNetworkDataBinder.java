/*
 * Collects up to three labelled links at construction, keeping only the non-empty URLs, and shows
 * one row per kept link. Each public constructor reads the same three URL getters from its own
 * model type and passes them to the private one.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ISocialData;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;

import java.util.ArrayList;
import java.util.List;

/**
 * The social network links (Twitter, Facebook, LinkedIn) of a detail page's entity; tapping one opens it.
 */
public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    /**
     * Parallel lists: the label at an index belongs to the URL at the same index, in the order
     * Twitter, Facebook, LinkedIn among those kept. With only Facebook and LinkedIn set, for
     * example, position 0 is Facebook and position 1 LinkedIn.
     */
    private final List<Integer> labels = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter adapter, ISocialData data) {
        this(adapter, data.getTwitterUrl(), data.getFacebookUrl(), data.getLinkedinUrl());
    }

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter adapter, Location data) {
        this(adapter, data.getTwitterUrl(), data.getFacebookUrl(), data.getLinkedinUrl());
    }

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter adapter, Organization data) {
        this(adapter, data.getTwitterUrl(), data.getFacebookUrl(), data.getLinkedinUrl());
    }

    private SocialNetworkDataBinder(RecyclerViewDataBindAdapter adapter, String twitter, String facebook, String linkedin) {
        super(adapter);
        add(R.string.detail_social_twitter, twitter);
        add(R.string.detail_social_facebook, facebook);
        add(R.string.detail_social_linkedin, linkedin);
    }

    private void add(int label, String url) {
        // Null or empty URLs add no row, so an entity with none gives a count of 0 and the binder
        // shows nothing.
        if (!TextUtils.isEmpty(url)) {
            labels.add(label);
            urls.add(url);
        }
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_link_row, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The URL is read at bind time and captured by the listener, so each row opens the link of
        // its own position.
        final String url = urls.get(position);
        holder.text.setText(labels.get(position));
        holder.itemView.setOnClickListener(v -> {
            try {
                // The intent builder turns the URL into an intent, started from the row's own
                // context.
                v.getContext().startActivity(new IntentBuilder().buildIntentFromUrl(v.getContext(), url));
            } catch (NullIntentException e) {
                // nothing on the device opens the link
            }
        });
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_detail_link_row_text);
        }
    }
}
