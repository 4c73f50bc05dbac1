/*
 * Turns one JSONObject into a list row. bindView inflates the layout once and stores a ViewHolder
 * in the view's tag, so a recycled view reuses its looked-up children instead of calling
 * findViewById again. The holder keeps one TextView per from key, in the same order as fromKeys
 * and toResources. It can also hold a LoadableImageView, found through the ImageBinder's bound
 * resource. loadView copies each key's text into its TextView and asks the ImageBinder for a
 * loadable for the thumbnail. setBitmapHandler must be called before rows are inflated, because
 * the handler is only passed to an image view when its holder is built.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

public class JSONViewBinder
{

    /**
     * JSON keys read for each row; entry i is paired with toResources[i] and with
     * holder.textViews[i].
     */
    private final String[] fromKeys;
    private int[] toResources;
    private final int layoutResource;
    private final ImageBinder imageBinder;
    private ILoadableHandler bitmapHandler;

    public JSONViewBinder(int layoutResource, String[] from, int[] to, ImageBinder imageBinder)
    {
        this.layoutResource = layoutResource;
        fromKeys = from;
        toResources = to;
        this.imageBinder = imageBinder;
    }

    /**
     * Null or empty text sets GONE, so the label takes no layout space. Any text sets VISIBLE
     * again, which a recycled row needs if an earlier item hid it.
     */
    private void applyStringToTextView(TextView textView, String text)
    {
        if (!TextUtils.isEmpty(text))
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }

    }

    public View bindView(LayoutInflater inflater, JSONObject data, View view, ViewGroup parent)
    {
        // With null data the given view comes back untouched, and it may itself be null.
        if (data == null)
        {
            return view;
        }
        ViewHolder holder;

        // A view without a tag was not built by this binder, so it is replaced by a fresh
        // inflation rather than cast.
        if (view == null || view.getTag() == null)
        {
            view = inflater.inflate(layoutResource, parent, false);
            holder = bindViewHolder(view);
            if (view != null)
            {
                view.setTag(holder);
            }
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        loadView(holder, data);

        if (view != null)
        {
            // optString returns an empty string when there is no "title" key.
            view.setContentDescription(data.optString("title"));
        }
        return view;

    }

    public void loadView(JSONViewBinder.ViewHolder holder, JSONObject data)
    {

        if (holder == null || data == null)
        {
            return;
        }

        if (holder.getImageView() != null)
        {
            loadThumbnail(holder.getImageView(), data);
        }

        // From here we set values, we are having a stored (ViewHolder) list of
        // TextViews in their order, which is followed by a list of from keys
        // Therefore we know which textView gets which fromkey and we need to check
        // in this case whether key is there and valid values are set in it.
        for (int i = 0; i < fromKeys.length; i++)
        {
            String key = fromKeys[i];

            // isNull is true both for a missing key and for an explicit JSON null, so both leave
            // value null and hide the TextView. Calling optString alone would turn a JSON null
            // into the text "null".
            String value = null;
            if (!data.isNull(key))
            {
                value = data.optString(key);
            }

            applyStringToTextView(holder.textViews[i], value);
        }
    }

    private boolean isLoadable(JSONObject data)
    {
        // An empty JSON object gives no loadable, and neither does a missing binder or one that
        // reports no loadable keys.
        return (data != null && imageBinder != null && imageBinder.hasLoadableKeys() && data.length() > 0);
    }

    protected ILoadable getLoadable(JSONObject data)
    {
        return isLoadable(data) ? imageBinder.getLoadable(data) : null;
    }

    protected void loadThumbnail(LoadableImageView thumbImageView, JSONObject data)
    {
        ILoadable loadable = getLoadable(data);
        thumbImageView.setLoadable(loadable);

        // With no loadable the thumbnail becomes INVISIBLE, not GONE, so it keeps its space in the
        // row.
        if (loadable != null)
        {
            thumbImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            thumbImageView.setVisibility(View.INVISIBLE);
        }

    }

    protected ViewHolder bindViewHolder(View view)
    {
        return bindViewHolder(view, new ViewHolder());

    }

    protected ViewHolder bindViewHolder(View view, ViewHolder holder)
    {
        // A bound resource of -1 means the layout has no thumbnail; the holder's image view stays
        // null and loadView skips it.
        if (null != imageBinder && imageBinder.getBoundResource() != -1)
        {
            // The cast requires the view with that id to be a LoadableImageView; any other view
            // type throws ClassCastException.
            holder.setImageView((LoadableImageView) view.findViewById(imageBinder.getBoundResource()));

            if (holder.getImageView() != null)
            {
                holder.getImageView().setBitmapHandler(getBitmapHandler());
            }

        }

        holder.textViews = new TextView[fromKeys.length];
        // NOTE: Assumes toResources and fromKeys are equal in size
        for (int i = 0; i < fromKeys.length; i++)
        {
            holder.textViews[i] = (TextView) view.findViewById(toResources[i]);
        }

        return holder;
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler)
    {
        this.bitmapHandler = bitmapHandler;
    }

    private ILoadableHandler getBitmapHandler()
    {
        return bitmapHandler;
    }

    public static class ViewHolder
    {
        private TextView[] textViews;
        private LoadableImageView imageView;

        public void setImageView(LoadableImageView imageView)
        {
            this.imageView = imageView;
        }

        public LoadableImageView getImageView()
        {
            return imageView;
        }
    }
}
