/*
 * Binds navigation rows from JSON, adding an optional badge text view to the base binder's fields
 * and tinting the thumbnails of items that have no launch item. bindViewHolder creates the
 * subclassed holder that loadView later casts back, so the two must stay paired.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

public class NavigationItemViewBinder extends JSONViewBinder {

    /**
     * Set through setColorSetter. Until then, tinted icons use white.
     */
    private ColorSetter colorSetter;
    private static class ViewHolder extends JSONViewBinder.ViewHolder {
        TextView badgeView;
    }

    NavigationItemViewBinder(int rowViewLayoutRes,
                                    String[] fields,
                                    int[] views,
                                    ImageBinder imageBinder) throws RuntimeException {
        super(rowViewLayoutRes, fields, views, imageBinder);
    }

    private void setBadgeViewText(ViewHolder holder, String text) {
        // optString returns an empty string for a missing key, so rows without badge_text hide the
        // badge and free its space.
        if (TextUtils.isEmpty(text)) {
            holder.badgeView.setVisibility(View.GONE);
        }
        else {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText(text);
        }
    }

    @Override
    public void loadView(JSONViewBinder.ViewHolder holder, JSONObject data) {
        if(holder == null || data == null) {
            return;
        }

        super.loadView(holder, data);
        ViewHolder viewHolder = (ViewHolder)holder;
        // Row layouts that have no badge view still get the base fields bound.
        if (viewHolder.badgeView == null) {
            return;
        }
        setBadgeViewText(viewHolder, data.optString("badge_text"));
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        // Passing a new subclass holder to super is what makes the cast in loadView valid.
        ViewHolder holder = (ViewHolder) super.bindViewHolder(view, new ViewHolder());
        holder.badgeView = (TextView) view.findViewById(R.id.list_item_badge);
        return holder;
    }

    @Override
    protected void loadThumbnail(final LoadableImageView imageView, JSONObject data) {
        ILoadable loadable = getLoadable(data);
        // Items lacking a launch_item key count as my items and get a themed tint before loading.
        if(loadable != null && isMyItem(data)){
           if(colorSetter != null){
               loadable.setThemedTintColor(colorSetter.getIconLabelColor());
           }
            else{
               loadable.setThemedTintColor(Color.WHITE);
           }
        }

        // INVISIBLE rather than GONE keeps the thumbnail's space when there is no image or the
        // load fails.
        if (loadable == null || !imageView.load(loadable)) {
            imageView.setVisibility(View.INVISIBLE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isMyItem(JSONObject data){
        return (!data.has("launch_item"));

    }

    void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }
}
