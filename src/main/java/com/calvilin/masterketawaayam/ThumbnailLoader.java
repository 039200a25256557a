/*
 * Decodes asset images in the background, shrunk by a power-of-two sample size until the larger
 * side is at most about MAX_SIZE pixels. The drawables go into an LruCache measured in kilobytes
 * and capped at an eighth of the VM's heap limit. load returns a cached drawable at once, or
 * starts an AsyncTask whose onPostExecute fills the cache and then calls the callback. One
 * instance is kept per application Context.
 */
package com.calvilin.masterketawaayam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads scaled-down bitmaps of asset images in the background and keeps them in a memory cache.
 */
public class ThumbnailLoader {
    private static final int MAX_SIZE = 256;

    /**
     * Only read and replaced inside the synchronized from().
     */
    private static ThumbnailLoader instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailLoader(Context context) {
        this.context = context;
        // The cache budget in KB. For example, a 256 MB heap limit gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counts in KB to match the budget's unit. A 256x256 bitmap at 4 bytes per pixel
                // counts as 256, and a bitmap under 1 KB counts as 0.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /** One loader per application. */
    public static synchronized ThumbnailLoader from(Context context) {
        // Uses the application context so the singleton does not keep an Activity. A different
        // application context replaces the instance and with it the cache.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ThumbnailLoader(appContext);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail, or null after starting to load it; the callback
     * gets it on the main thread once it is loaded.
     */
    public BitmapDrawable load(final String assetPath, final ThumbnailCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Each cache miss starts its own task, so two calls for the same path before the first
        // finishes decode it twice.
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                Bitmap bitmap = decode(assetPath);
                return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // A failed decode leaves the cache unchanged and never calls the callback, so the
                // view keeps whatever it showed.
                if (drawable != null) {
                    cache.put(assetPath, drawable);
                    callback.onThumbnailLoaded(drawable);
                }
            }
        }.execute();
        return null;
    }

    private Bitmap decode(String assetPath) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            in = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            // The first pass consumes the stream, so the asset is closed here and opened again for
            // the real decode.
            in.close();

            int sampleSize = 1;
            int largest = Math.max(options.outWidth, options.outHeight);
            // Example: for a 1000x600 image, 1000/1 and 1000/2 are above 256, and 1000/4 = 250 is
            // not, so the sample size is 4 and the image decodes to about 250x150. If the bounds
            // could not be read, outWidth stays -1 and the sample size stays 1.
            while (largest / sampleSize > MAX_SIZE) {
                sampleSize *= 2;
            }
            // A new Options object leaves inJustDecodeBounds false, so this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getAssets().open(assetPath);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the second stream, or the first one if opening or reading failed before it
            // was replaced.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
