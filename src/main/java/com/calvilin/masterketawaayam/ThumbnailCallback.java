package com.calvilin.masterketawaayam;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded thumbnail into its ImageView, unless the view has since been bound to another image.
 */
public class ThumbnailCallback {
    private final ImageView imageView;
    private final String assetPath;

    public ThumbnailCallback(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    public void onThumbnailLoaded(BitmapDrawable drawable) {
        // A view whose tag is null or another path is left alone, since equals(null) is false.
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
