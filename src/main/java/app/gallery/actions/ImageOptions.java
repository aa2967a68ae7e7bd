/*
 * Subclass of Glide's RequestOptions whose overrides each call the matching superclass method and
 * cast the result to ImageOptions, so a chain of option setters keeps the ImageOptions type. None
 * of the overrides adds behavior of its own. The casts hold because the superclass returns either
 * this object or a clone of it, and a clone keeps the runtime class.
 */
package app.gallery.actions;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class ImageOptions extends RequestOptions implements Cloneable {

    @Override
    public ImageOptions signature(Key key) {
        return (ImageOptions) super.signature(key);
    }

    @Override
    public ImageOptions decode(Class cls) {
        return (ImageOptions) super.decode(cls);
    }

    @Override
    public ImageOptions apply(BaseRequestOptions<?> options) {
        // Copies the options that are set on the argument onto this object. The receiver or its
        // clone is returned, never the argument, so the cast works even when options is a plain
        // RequestOptions.
        return (ImageOptions) super.apply(options);
    }

    @Override
    public ImageOptions clone() {
        return (ImageOptions) super.clone();
    }

    @Override
    public ImageOptions autoClone() {
        // From here on, each setter changes a clone instead of this object, so callers must keep
        // the value every call returns.
        return (ImageOptions) super.autoClone();
    }

    @Override
    public ImageOptions lock() {
        // marks these options as locked
        return (ImageOptions) super.lock();
    }

    @Override
    public ImageOptions optionalCenterCrop() {
        return (ImageOptions) super.optionalCenterCrop();
    }

    @Override
    public ImageOptions optionalCenterInside() {
        return (ImageOptions) super.optionalCenterInside();
    }

    @Override
    public ImageOptions optionalFitCenter() {
        return (ImageOptions) super.optionalFitCenter();
    }

    @Override
    public ImageOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public ImageOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    @Override
    public ImageOptions set(Option option, Object value) {
        // Option is a raw type here, so the compiler does not check that value matches the type
        // the option expects.
        return (ImageOptions) super.set(option, value);
    }

    @Override
    public ImageOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageOptions skipMemoryCache(boolean flag) {
        return (ImageOptions) super.skipMemoryCache(flag);
    }

    @Override
    public ImageOptions useAnimationPool(boolean flag) {
        return (ImageOptions) super.useAnimationPool(flag);
    }

    @Override
    public ImageOptions transform(Transformation transformation) {
        return (ImageOptions) super.transform(transformation);
    }
}
