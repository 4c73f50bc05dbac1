/*
 * Extends a sectioned list adapter so that a paged model shows one extra loading row after its
 * real rows and asks for the next page when the last real row is drawn. The extra row sits at
 * position super.getCount(), reports view type -1 and is counted by getCount only while the model
 * is null or has more pages. getItem and isEnabled treat positions past the real rows as empty and
 * disabled. Only a PagedListLoader.PagedModel can report more pages; a null model, or one in the
 * loading or needsReload state, counts as loading.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

@Deprecated
public class PagedListAdapter extends SectionedListDataSourceAdapter {
    private static final String TAG = PagedListAdapter.class.getSimpleName();

    public PagedListAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int sectionLayout, int entryLayout) {
        super(context, adapter, model, sectionLayout, entryLayout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The loading row is inflated fresh each time; a view type of -1 is AdapterView's ignore
        // type, so ListView does not recycle it.
        if (getItemViewType(position) == -1 && (isLoading() || hasMore())) {
            return getPendingView(parent);
        } else {
            checkAndLoadNextPage(position);
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * With 20 real rows and more pages, drawing position 19 broadcasts a page load; the cast is
     * reached only when hasMore confirmed a PagedModel. The request fires again whenever that row
     * is rebound.
     */
    private void checkAndLoadNextPage(int position) {
        // if there is more, request the next page once the last real record
        // is being displayed.
        if (hasMore() && position == super.getCount() - 1) {
            // broadcast a request to load the next page
            ((PagedListLoader.PagedModel) this.getModel()).broadcastPageLoad();
        }
    }

    /**
     * This method will return an empty view to place in the list while the user
     * is scrolling to load more data.
     *
     * @return the loading view, or null if the parent has no context
     */
    private View getPendingView(ViewGroup parent) {
        // Stays null when the parent has no context.
        View view = null;
        Context context = parent.getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the returned row itself.
            view = inflater.inflate(R.layout.list_item_loading, parent, false);
        }

        return view;
    }

    /**
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // With 20 real rows, position 20 (the loading row) yields null instead of reaching the
        // superclass.
        return position >= super.getCount() ? null : super.getItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the loading row is not selectable.
        return false;
    }

    /**
     * @see android.widget.ArrayAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // The loading row and any position past the real rows are disabled.
        return position < super.getCount() ? super.isEnabled(position) : false;
    }

    @Override
    public int getItemViewType(int position) {
        // With 20 real rows and more to come, position 20 gets -1; every other position keeps the
        // superclass type.
        return (isLoading() || hasMore()) && position == super.getCount() ? -1 : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Adds one type for the loading row on top of the superclass's types.
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        boolean hasMore = false;
        Model<?> model = (Model<?>) getModel();

        if (model instanceof PagedListLoader.PagedModel) {
            hasMore = model.hasMore();
        }

        return hasMore;
    }

    private boolean isLoading() {
        boolean isLoading = false;
        Model<?> model = (Model<?>) getModel();

        if (model == null || model.getState() == Model.ModelState.loading || model.getState() == Model.ModelState.needsReload) {
            isLoading = true;
        }

        return isLoading;
    }

    /**
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount() {
        // With no model yet, the list holds one extra row for the loading view.
        if (getModel() == null) {
            return super.getCount() + 1;
        }
        // With 20 real rows, the count is 21 while more pages exist and 20 once paging is done.
        return hasMore() ? super.getCount() + 1 : super.getCount();
    }
}
