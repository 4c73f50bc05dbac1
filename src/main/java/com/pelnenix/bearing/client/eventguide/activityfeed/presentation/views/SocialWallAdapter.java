/*
 * Shows social wall posts from a Cursor in a RecyclerView, parsing each row's "object" column into
 * a SocialWallItemObject and adding one spinner row at the end while hasMore is set.
 * getItemViewType returns a layout resource id: the text layout when a post has no image URL,
 * otherwise the photo layout. onCreateViewHolder inflates that id directly and picks the matching
 * holder. Each bound row stores its link as the view tag, and one shared click listener reads that
 * tag to open http or https links. getItemAtPosition moves the cursor, so the cursor's position is
 * shared state across the adapter's calls.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class SocialWallAdapter extends RecyclerView.Adapter<SocialWallAdapter.ViewHolder> {

    /**
     * May be null, in which case the adapter reports no post rows.
     */
    private Cursor cursor;
    /**
     * When true, one extra spinner row follows the cursor rows.
     */
    private boolean hasMore;
    /**
     * Created lazily by getOnClickListener and shared by every bound row.
     */
    private View.OnClickListener onClickListener;

    public SocialWallAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it can be inflated as is.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.sw_text_post_item:
                return new TextPostViewHolder(v);
            case R.layout.sw_photo_post_item:
                return new PhotoPostViewHolder(v);
            case R.layout.sw_load_more_spinner:
            // Any unknown type also gets the spinner holder.
            default:
                return new LoadingIndicatorViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Null for the spinner row, whose position is past the cursor's last row, or when there is
        // no cursor.
        SocialWallItem.SocialWallItemObject data = getItemAtPosition(position);
        if (data != null) {
            holder.bindSocialPostData(data);
            holder.itemView.setClickable(true);
            // The shared listener reads the link back from this tag.
            holder.itemView.setTag(data.getLink());
            holder.itemView.setOnClickListener(getOnClickListener());
        } else {
            // The spinner row has no post data and is not clickable.
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = cursor != null ? cursor.getCount() : 0;
        // For example, 10 cursor rows with hasMore give 11 items, and index 10 is the spinner.
        return hasMore ? itemCount + 1 : itemCount;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        // An unchanged flag returns early so no insert or remove notification is sent.
        if (this.hasMore == hasMore) {
            return;
        }
        this.hasMore = hasMore;
        if (hasMore) {
            // The flag is already set, so with 10 cursor rows the count is 11 and the spinner is
            // reported inserted at 10.
            notifyItemInserted(getItemCount() - 1);
        } else {
            // The flag is already cleared, so the count equals the spinner's former index, for
            // example 10.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int getItemViewType(int position) {
        // The spinner is checked first so that the cursor is never read for that position.
        if (hasMore && position == getItemCount() - 1) {
            return R.layout.sw_load_more_spinner;
        }

        cursor.moveToPosition(position);
        SocialWallItem.SocialWallItemObject data = getItemAtPosition(position);

        int layoutId;
        // A post is shown as text when its data is missing or it has no image URL.
        if (data == null || TextUtils.isEmpty(data.getImageUrl())) {
            layoutId = R.layout.sw_text_post_item;
        } else {
            layoutId = R.layout.sw_photo_post_item;
        }

        return layoutId;
    }

    private SocialWallItem.SocialWallItemObject getItemAtPosition(int position) {
        // Only positions below the cursor count are read. Each call builds a new object from the
        // "object" column string, so binding a row parses its JSON again.
        if (cursor != null && cursor.getCount() > position) {
            cursor.moveToPosition(position);
            return new SocialWallItem.SocialWallItemObject(cursor.getString(cursor.getColumnIndex("object")));
        }
        return null;
    }

    public View.OnClickListener getOnClickListener() {
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only String tags are handled. An empty link makes the click do nothing.
                    if (v.getTag() instanceof String) {
                        String url = (String) v.getTag();

                        if (TextUtils.isEmpty(url)) {
                            return;
                        }

                        final Context context = v.getContext();
                        IntentBuilder intentBuilder = new IntentBuilder();

                        // Links with other schemes are ignored and are not logged.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            // The view is logged before the intent is built, so it is logged even
                            // if no intent can be made.
                            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_SOCIAL_WALL,
                                    "", url);
                            try {
                                // If IntentBuilder throws NullIntentException, the click has no
                                // effect.
                                context.startActivity(intentBuilder.buildIntentFromUrl(context, url));
                            } catch (NullIntentException e) {
                                // Ignored
                            }
                        }
                    }
                }
            };
        }
        return onClickListener;
    }

    /**
     * Base holder that lets onBindViewHolder bind any post layout through one call.
     */
    static public abstract class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        /**
         * Called only for rows whose cursor data was found.
         */
        public abstract void bindSocialPostData(SocialWallItem.SocialWallItemObject socialPostData);
    }

    static public class LoadingIndicatorViewHolder extends ViewHolder {

        public LoadingIndicatorViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The spinner has no data to show.
         */
        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject socialPostData) {

        }
    }

    static public class TextPostViewHolder extends ViewHolder {

        TextView textContent;
        ImageView socialMediaLogo;

        public TextPostViewHolder(View itemView) {
            super(itemView);
            textContent = (TextView) itemView.findViewById(R.id.social_post_text_content);
            socialMediaLogo = (ImageView) itemView.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject socialPostData) {
            textContent.setText(socialPostData.getText());

            int resId;
            FeedItem.ObjectType objectType = socialPostData.getObjectType();
            // Instagram and Flickr posts get their own logos. Every other type gets the blue
            // Twitter logo.
            switch (objectType) {
                case INSTAGRAM:
                    resId = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    resId = R.drawable.sw_flickr_logo;
                    break;
                default:
                    resId = R.drawable.sw_twitter_logo_blue;
                    break;
            }

            socialMediaLogo.setImageResource(resId);
        }
    }

    static public class PhotoPostViewHolder extends ViewHolder {

        View gradient;
        View defaultImage;
        ImageView photo;
        ImageView socialMediaLogo;
        // Logging Tag
        private static final String TAG = "SocialWallAdapter$PhotoPostViewHolder";

        public PhotoPostViewHolder(View itemView) {
            super(itemView);
            gradient = itemView.findViewById(R.id.gradient);
            defaultImage = itemView.findViewById(R.id.default_image);
            photo = (ImageView) itemView.findViewById(R.id.post_image);
            socialMediaLogo = (ImageView) itemView.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject socialPostData) {
            // Holders are recycled, so each bind first restores the placeholder state. This keeps
            // a previous post's photo or logo from showing while the new image loads.
            defaultImage.setVisibility(View.VISIBLE);
            gradient.setVisibility(View.GONE);
            socialMediaLogo.setVisibility(View.GONE);

            photo.setImageDrawable(null);

            String imageUrl = null;
            // The high-res thumbnail is used only when BucketUtil.isHighResBucket() is true. The
            // fallbacks are the low-res thumbnail and then the image URL. For example, with a
            // high-res value present, the bucket check false and a low-res value present, the
            // low-res thumbnail is loaded.
            if (!TextUtils.isEmpty(socialPostData.getThumbnailHighRes()) && BucketUtil.isHighResBucket()) {
                imageUrl = socialPostData.getThumbnailHighRes();
            } else if (!TextUtils.isEmpty(socialPostData.getThumbnailLowRes())) {
                imageUrl = socialPostData.getThumbnailLowRes();
            } else if (!TextUtils.isEmpty(socialPostData.getImageUrl())) {
                imageUrl = socialPostData.getImageUrl();
            }

            // If there is no URL, the row keeps the placeholder and the logo stays hidden.
            if (!TextUtils.isEmpty(imageUrl)) {
                try {
                    ImageLoader.loadImage(new DrawableImageViewTarget(photo) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Once the drawable is set, the placeholder is swapped for the photo
                            // with its gradient and logo.
                            super.onResourceReady(resource, transition);
                            defaultImage.setVisibility(View.GONE);
                            gradient.setVisibility(View.VISIBLE);
                            socialMediaLogo.setVisibility(View.VISIBLE);
                        }
                    }, imageUrl);
                } catch (IllegalArgumentException e) {
                    // The exception is logged and the row keeps the placeholder.
                    CCLogger.warn(TAG, "error loading image at " + socialPostData.getImageUrl() + "\nencounter exception: " + e.getMessage());
                }
            }

            int resId;
            FeedItem.ObjectType objectType = socialPostData.getObjectType();
            // Photo rows use the white Twitter logo for the default case, while text rows use the
            // blue one.
            switch (objectType) {
                case INSTAGRAM:
                    resId = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    resId = R.drawable.sw_flickr_logo;
                    break;
                default:
                    resId = R.drawable.sw_twitter_logo_white;
                    break;
            }
            socialMediaLogo.setImageResource(resId);
        }
    }
}
