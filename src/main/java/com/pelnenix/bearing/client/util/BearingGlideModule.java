package com.pelnenix.bearing.client.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide finds it through the generated com.bumptech.glide.GeneratedAppGlideModuleImpl,
 * which also makes {@link GlideApp#with} hand out {@link GlideRequests}. No library modules are declared in the
 * manifest, so it isn't parsed for them.
 */
@GlideModule
public final class BearingGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
