/*
 * Registers the app's Glide module and turns off Glide's reading of modules declared in the
 * manifest.
 */
package com.zalmelix.kgs_connect;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
