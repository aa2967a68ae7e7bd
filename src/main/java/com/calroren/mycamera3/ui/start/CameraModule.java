/*
 * An empty Glide application module that leaves Glide's default setup unchanged.
 */
package com.calroren.mycamera3.ui.start;

import com.bumptech.glide.module.AppGlideModule;

public class CameraModule extends AppGlideModule {
}
