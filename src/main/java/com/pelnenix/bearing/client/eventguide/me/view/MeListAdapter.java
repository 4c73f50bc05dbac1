/*
 * Binds the rows of a MeListViewModel into a RecyclerView. setViewModel stores the model,
 * subscribes this adapter as a java.util Observer and redraws the list. Later notifications from
 * the model cause a full redraw through update. Each bind wraps the list item in a fresh
 * MeListItemViewModel and sets it on the row's data binding.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.databinding.MeListItemBinding;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the @{@link RecyclerView} in {@link MeListFragment}.
 *
 */
public class MeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {

    private MeListViewModel viewModel;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MeListItemBinding binding = MeListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new MeListItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MeListItem meListItem = viewModel.getData().get(position);

        MeListItemViewHolder viewHolder = (MeListItemViewHolder) holder;
        viewHolder.bindViewHolder(meListItem);
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until a model with data is set, so no bind runs before setViewModel.
        return viewModel != null && viewModel.getData() != null ? viewModel.getData().size() : 0;
    }

    public void setViewModel(MeListViewModel viewModel) {
        this.viewModel = viewModel;
        // Once registered as an observer, every change the model publishes refreshes the whole
        // list.
        viewModel.addObserver(this);
        notifyDataSetChanged();
    }

    public MeListViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void update(Observable observable, Object arg) {
        notifyDataSetChanged();
    }


    public class MeListItemViewHolder extends RecyclerView.ViewHolder {

        MeListItemBinding binding;

        public MeListItemViewHolder(MeListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bindViewHolder(MeListItem meListItem) {
            MeListItemViewModel meListItemViewModel = MeListItemViewModel.newInstance(meListItem);
            binding.setViewModel(meListItemViewModel);
            // Applies the binding immediately, so a recycled row shows the new item during this
            // bind rather than on a later frame.
            binding.executePendingBindings();
        }
    }
}
