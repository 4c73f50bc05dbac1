/*
 * Turns each JSONObject of the model into a row. getView has the JSONViewBinder inflate or reuse
 * the layout and fill it. When a BookmarkHelper is set, getView then prepares the row's bookmark
 * button and shows or hides it.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import org.json.JSONObject;

/**
 * Shows a model of JSON items: each row is the layout with the values of the "from" keys in the "to" text
 * views and the image the {@link ImageBinder} finds for the item. With a {@link BookmarkHelper}, rows get
 * a bookmark button too.
 */
public class JSONListAdapter extends ADataSourceAdapter {

    private final LayoutInflater inflater;
    private final JSONViewBinder viewBinder;
    private BookmarkHelper bookmarkHelper;

    public JSONListAdapter(Context context, IModel model, int layoutResource, String[] from, int[] to, ImageBinder imageBinder) {
        inflater = LayoutInflater.from(context);
        viewBinder = new JSONViewBinder(layoutResource, from, to, imageBinder);
        // A null model leaves the adapter empty until setModel is called; a non-null one is also
        // followed as the adapter's delegate.
        if (model != null) {
            setModel(model);
        }
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler) {
        viewBinder.setBitmapHandler(bitmapHandler);
    }

    public void setBookmarkHelper(BookmarkHelper bookmarkHelper) {
        this.bookmarkHelper = bookmarkHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // An item that is not JSON, such as null, gets back the recycled view or an empty View
        // instead of a bound row.
        if (!(item instanceof JSONObject)) {
            return convertView != null ? convertView : new View(parent.getContext());
        }
        JSONObject json = (JSONObject) item;
        View view = viewBinder.bindView(inflater, json, convertView, parent);

        if (bookmarkHelper != null) {
            View button = view.findViewById(bookmarkHelper.getButtonResource());
            // Rows without the button, or whose view under that id is not an ImageButton, stay as
            // the binder left them.
            if (button instanceof ImageButton) {
                ImageButton bookmarkButton = (ImageButton) button;
                // Setup runs only for a button with no tag yet, so a recycled row whose button has
                // a tag is not set up again.
                if (bookmarkButton.getTag() == null) {
                    bookmarkHelper.initButton(bookmarkButton);
                }
                boolean bookmarkable = bookmarkHelper.loadBookmark(bookmarkButton, json, this);
                // Visibility is set on every bind, because a recycled row may still carry the
                // previous item's state.
                bookmarkButton.setVisibility(bookmarkable ? View.VISIBLE : View.GONE);
            }
        }
        return view;
    }
}
