package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * Base of the list screens built on a RecyclerView. The subclass names its layout ({@link #getContentId()}),
 * which holds the list (id recycler_list) and may hold a progress indicator (id progress_indicator)
 * shown while the list loads ({@link #setLoading}).
 */
public abstract class RecyclerFragment extends Fragment {

    private RecyclerView recyclerView;
    private View progressIndicator;

    /**
     * @return the layout of the screen
     */
    protected abstract int getContentId();

    /**
     * @return the content uri of the listed data, null when the list does not come from a content provider
     */
    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(setupLayoutManager(inflater.getContext()));
        progressIndicator = view.findViewById(R.id.progress_indicator);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        progressIndicator = null;
    }

    /**
     * @return the layout manager of the list; a vertical list unless overridden
     */
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Shows or hides the progress indicator of the screen.
     */
    public void setLoading(boolean loading) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
