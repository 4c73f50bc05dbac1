package com.pelnenix.bearing.client.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of the app's Glide API ({@link GlideApp}): {@link GlideRequests} and {@link GlideRequest}
 * keep their options in this type.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
