package com.evviren.nyarchives

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Empty [AppGlideModule] implementation to enable the Glide generated API.
 */
@GlideModule
class MyAppGlideModule: AppGlideModule()
