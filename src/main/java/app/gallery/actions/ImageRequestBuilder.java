package app.gallery.actions;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.util.ArrayList;

/**
 * Each override casts the parent's result back to ImageRequestBuilder, so chained calls keep this
 * type. A parent call returning another type fails with ClassCastException.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    public ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                             Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Returns this builder rather than a copy. A second call replaces the earlier model.
     */
    @Override
    public RequestBuilder C(Object model) {
        // stores the model and marks it as set
        G = model;
        J = true;
        return this;
    }

    /**
     * A null listener is ignored. The list is created on the first non-null listener. Listeners
     * are kept in call order, and adding the same one twice keeps both entries.
     */
    @Override
    public RequestBuilder x(RequestListener listener) {
        if (listener != null) {
            if (H == null) {
                H = new ArrayList<>();
            }
            H.add(listener);
        }
        return this;
    }

    @Override
    public RequestBuilder y_2(BaseRequestOptions options) {
        return (ImageRequestBuilder<TranscodeType>) super.y_2(options);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> signature(Key key) {
        return (ImageRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public BaseRequestOptions decode(Class cls) {
        return (ImageRequestBuilder<TranscodeType>) super.decode(cls);
    }

    /**
     * Routed to the parent's y_2, not the parent's apply, so apply and y_2 behave the same here.
     */
    @Override
    public BaseRequestOptions apply(BaseRequestOptions options) {
        return (ImageRequestBuilder<TranscodeType>) super.y_2(options);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> c_5() {
        return (ImageRequestBuilder<TranscodeType>) super.c_5();
    }

    /**
     * Uses this class's c_5, so the copy is an ImageRequestBuilder.
     */
    @Override
    public Object clone() {
        return c_5();
    }

    @Override
    public BaseRequestOptions j() {
        return (ImageRequestBuilder<TranscodeType>) super.j();
    }

    @Override
    public BaseRequestOptions i() {
        return (ImageRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public BaseRequestOptions k() {
        return (ImageRequestBuilder<TranscodeType>) super.k();
    }

    @Override
    public BaseRequestOptions override(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public BaseRequestOptions priority(Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public BaseRequestOptions set(Option option, Object value) {
        return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public BaseRequestOptions r(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.r(flag);
    }

    @Override
    public BaseRequestOptions w(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.w(flag);
    }

    /**
     * Goes through t with true, the same as ImageOptions.s.
     */
    @Override
    public BaseRequestOptions s(Transformation transformation) {
        return (ImageRequestBuilder<TranscodeType>) t(transformation, true);
    }
}
