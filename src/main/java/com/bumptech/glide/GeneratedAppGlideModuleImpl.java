/*
 * Every Glide hook here defers to one CameraModule made with this object, so its options,
 * components and manifest choice govern Glide's setup. No module is excluded, and each request
 * manager Glide builds is an ImageRequestManager, which lets GalleryFragment cast the result of
 * Glide.with(this).
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.gallery.actions.ImageRequestManager;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.calroren.mycamera3.ui.start.CameraModule;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's Glide module where Glide looks for it, the class that Glide's annotation
 * processor would write, and has Glide hand out the app's ImageRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final CameraModule appGlideModule = new CameraModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // ImageRequestManager's constructor must take the same arguments as the factory's build
        // method for this constructor reference to compile.
        return ImageRequestManager::new;
    }
}
