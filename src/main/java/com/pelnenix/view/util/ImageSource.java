package com.pelnenix.view.util;

import android.text.TextUtils;

/**
 * Where an image comes from: the url of its asset and, for the built-in icons, the icon's name.
 * A named icon is a plain glyph, so it takes the theme's tint colour.
 */
public class ImageSource {

    private final String assetUrl;
    private final String iconName;

    private ImageSource(Builder builder) {
        assetUrl = builder.assetUrl;
        iconName = builder.iconName;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public boolean isTintable() {
        return !TextUtils.isEmpty(iconName);
    }

    public static class Builder {
        private String assetUrl;
        private String iconName;

        public Builder assetUrl(String assetUrl) {
            this.assetUrl = assetUrl;
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public ImageSource build() {
            return new ImageSource(this);
        }
    }
}
