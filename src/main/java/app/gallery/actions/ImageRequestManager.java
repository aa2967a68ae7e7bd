/*
 * RequestManager subclass that makes Glide hand out the app's own types: as() builds
 * ImageRequestBuilder, asBitmap() goes through as(), and default options are kept as ImageOptions.
 */
package app.gallery.actions;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public void setRequestOptions(@NonNull RequestOptions options) {
        // Plain RequestOptions are copied into a fresh ImageOptions, so the options the manager
        // stores are always an ImageOptions.
        if (!(options instanceof ImageOptions)) {
            options = new ImageOptions().apply(options);
        }
        super.setRequestOptions(options);
    }

    @NonNull
    @Override
    public RequestBuilder asBitmap() {
        // The cast works only because the superclass builds the bitmap request through the
        // overridden as() below.
        return (ImageRequestBuilder) super.asBitmap();
    }

    @NonNull
    @Override
    public RequestBuilder as(@NonNull Class resourceClass) {
        return new ImageRequestBuilder(glide, this, resourceClass, context);
    }
}
