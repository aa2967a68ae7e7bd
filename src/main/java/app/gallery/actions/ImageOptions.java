package app.gallery.actions;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every override casts the parent's result back to ImageOptions, so a chain started on an
 * ImageOptions stays one. If a parent call ever returns another type, the cast throws
 * ClassCastException.
 */
public final class ImageOptions extends RequestOptions implements Cloneable {

    @Override
    public BaseRequestOptions signature(Key key) {
        return (ImageOptions) super.signature(key);
    }

    @Override
    public BaseRequestOptions decode(Class cls) {
        return (ImageOptions) super.decode(cls);
    }

    @Override
    public ImageOptions apply(BaseRequestOptions<?> options) {
        return (ImageOptions) super.apply(options);
    }

    /**
     * Returns whatever c_5 returns, cast to ImageOptions. It never calls Object.clone.
     */
    @Override
    public Object clone() {
        return (ImageOptions) super.c_5();
    }

    @Override
    public BaseRequestOptions c_5() {
        return (ImageOptions) super.c_5();
    }

    @Override
    public BaseRequestOptions b() {
        return (ImageOptions) super.b();
    }

    /**
     * Unlike the other overrides, this never calls the parent. It sets u and returns this same
     * instance, so no copy is made.
     */
    @Override
    public BaseRequestOptions h() {
        // marks these options as locked
        u = true;
        return this;
    }

    @Override
    public BaseRequestOptions i() {
        return (ImageOptions) super.i();
    }

    @Override
    public BaseRequestOptions j() {
        return (ImageOptions) super.j();
    }

    @Override
    public BaseRequestOptions k() {
        return (ImageOptions) super.k();
    }

    @Override
    public BaseRequestOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public BaseRequestOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    @Override
    public BaseRequestOptions set(Option option, Object value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    public BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public BaseRequestOptions r(boolean flag) {
        return (ImageOptions) super.r(flag);
    }

    @Override
    public BaseRequestOptions w(boolean flag) {
        return (ImageOptions) super.w(flag);
    }

    /**
     * Goes through t with true instead of the parent's s.
     */
    @Override
    public BaseRequestOptions s(Transformation transformation) {
        return (ImageOptions) t(transformation, true);
    }
}
