/*
 * Supplies a single-row section for a RecyclerView list adapter, showing a banner with action text
 * and a dismiss icon. bindViewHolder wires both clicks to the optional callback. When the callback
 * is null the text is not set and the banner gets no click handler, but the dismiss icon still
 * collapses the banner. Dismissing notifies the callback first, then shrinks the banner's height
 * to zero over 300 ms and finally hides the banner and its divider. The item count stays 1 after
 * dismissal; the row is only collapsed on screen.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;

/**
 * Shows a dismissible alert banner.
 */
public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {

    /**
     * Shown only when a callback was supplied.
     */
    private String actionText;
    private AlertBannerCallback callback;

    public AlertBannerDataBinder(RecyclerViewListBindAdapter adapter, String actionText,
                                 AlertBannerCallback callback) {
        super(adapter);

        this.actionText = actionText;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.session_detail_alert_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, int position) {
        if (callback != null) {
            holder.text.setText(actionText);

            holder.banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onBannerClick();
                }
            });
        }

        holder.dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDismiss();
                }

                // Starts from the height measured at tap time; a banner measured at 120 px passes
                // through smaller heights down to 0.
                ValueAnimator animator = ValueAnimator.ofInt(holder.banner.getMeasuredHeight(), 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Integer value = (Integer) valueAnimator.getAnimatedValue();
                        // Each frame writes the new height into the layout params and sets them
                        // back, which requests a new layout at that height.
                        ViewGroup.LayoutParams layoutParams = holder.banner.getLayoutParams();
                        layoutParams.height = value;
                        holder.banner.setLayoutParams(layoutParams);
                    }
                });
                animator.setDuration(300);
                // The collapse starts slowly and speeds up toward the end.
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At height 0 the banner and divider are set to GONE so they take no space
                        // in the layout.
                        holder.banner.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                    }
                });
                animator.start();
            }
        });
    }

    @Override
    public int getItemCount() {
        // This section always has exactly one row.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        protected final TextView text;
        protected final RelativeLayout banner;
        protected final View divider;
        protected final ImageView dismissIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once here so binding does not search the tree again.
            text = (TextView) itemView.findViewById(R.id.view_session_detail_alert_banner_text);
            banner = (RelativeLayout) itemView.findViewById(R.id.session_detail_alert_banner_main_content);
            divider = itemView.findViewById(R.id.session_detail_alert_banner_divider);
            dismissIcon = (ImageView) itemView.findViewById(R.id.view_session_detail_alert_banner_dismiss_image);
        }
    }
}
