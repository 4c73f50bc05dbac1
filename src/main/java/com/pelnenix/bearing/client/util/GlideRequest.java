/*
 * A RequestBuilder subclass whose chained calls return GlideRequest, so callers keep the app's
 * typed builder through a whole chain. Each option method writes its change into a GlideOptions
 * held in requestOptions. The overrides of apply, transition, listener, load and clone only narrow
 * the superclass result by a cast. Instances come from GlideRequests, which also stores its
 * default options as GlideOptions.
 */
package com.pelnenix.bearing.client.util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * The GlideRequest to include all generated APIs from {@link GlideApp}.
 *
 * @param <TranscodeType> the resource type to decode.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so callers get instances from GlideRequests.as, which passes the owning
     * manager and the class to transcode to.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(
            DiskCacheStrategy diskCacheStrategy) {
        // If the mutable options are already GlideOptions, the change is applied to them.
        // Otherwise the current requestOptions are first copied into a new GlideOptions, so
        // options set earlier in the chain are kept.
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions =
                    ((GlideOptions) getMutableOptions()).diskCacheStrategy(diskCacheStrategy);
        } else {
            this.requestOptions =
                    new GlideOptions().apply(this.requestOptions).diskCacheStrategy(diskCacheStrategy);
        }
        return this;
    }

    /**
     * Same pattern as diskCacheStrategy; resourceId is the drawable shown while the load is in
     * progress.
     */
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).placeholder(resourceId);
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).placeholder(resourceId);
        }
        return this;
    }

    /**
     * resourceId is the drawable shown when the load fails.
     */
    public GlideRequest<TranscodeType> error(int resourceId) {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).error(resourceId);
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).error(resourceId);
        }
        return this;
    }

    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).skipMemoryCache(skipMemoryCache);
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).skipMemoryCache(skipMemoryCache);
        }
        return this;
    }

    public GlideRequest<TranscodeType> centerCrop() {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).centerCrop();
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).centerCrop();
        }
        return this;
    }

    public GlideRequest<TranscodeType> fitCenter() {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).fitCenter();
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).fitCenter();
        }
        return this;
    }

    /**
     * Clears transformations set earlier on these options, such as centerCrop or fitCenter.
     */
    public GlideRequest<TranscodeType> dontTransform() {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).dontTransform();
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).dontTransform();
        }
        return this;
    }

    public GlideRequest<TranscodeType> dontAnimate() {
        if (getMutableOptions() instanceof GlideOptions) {
            this.requestOptions = ((GlideOptions) getMutableOptions()).dontAnimate();
        } else {
            this.requestOptions = new GlideOptions().apply(this.requestOptions).dontAnimate();
        }
        return this;
    }

    /**
     * Narrows only the return type; the superclass returns this builder, so the cast holds.
     */
    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> apply(
            RequestOptions requestOptions) {
        return (GlideRequest<TranscodeType>)
                super.apply(requestOptions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> transition(
            TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<TranscodeType> listener(
            RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>)
                super.listener(requestListener);
    }

    /**
     * load(Object) takes any model, such as a Uri or File; load(String) is chosen for string paths
     * and URLs.
     */
    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    /**
     * clone keeps the runtime class, so the copy can be cast to GlideRequest and then changed
     * without altering this builder.
     */
    @SuppressWarnings("CheckResult")
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
