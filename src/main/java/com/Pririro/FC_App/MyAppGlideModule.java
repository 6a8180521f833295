package com.Pririro.FC_App;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 1. AppGlideModule serves to consolidate all GlideModules from libraries we use
 *   into one for efficiency.
 * 2. Extending AppGlideModule turns on Glide’s generated API.
 * */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
