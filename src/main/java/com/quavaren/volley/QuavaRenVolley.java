/*
 * Creates Volley request queues and lazily builds one process-wide image cache, an LruCache of
 * bitmaps keyed by URL, behind Volley's ImageCache interface.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Volley request queues, and one image cache for the whole process.
 */
public class QuavaRenVolley {

    private static ImageLoader.ImageCache _sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        // The application context keeps the queue from holding on to an activity or service.
        return Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * A memory cache of an eighth of the heap, counted in kilobytes.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            // With 256 MiB of maximum heap the limit is 268435456 / 1024 / 8 = 32768, which sizeOf
            // measures in kilobytes too.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // A bitmap under 1 KB counts as 0 toward the limit.
                    return bitmap.getByteCount() / 1024;
                }
            };
            _sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return _sharedImageCache;
    }
}
