package com.m123.chat.android.library.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.m123.chat.android.library.application.ChatApplication;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Process-wide picture loader. Pictures are downloaded on a small thread pool with the
 * application's OkHttp client, decoded no larger than needed, and kept in memory in two caches:
 * profile pictures and album contents. Both caches are keyed by the URL, which already carries the
 * requested size.
 */
public class PictureLoader {

    private static PictureLoader instance;

    private final LruCache<String, Bitmap> pictureCache;
    private final LruCache<String, Bitmap> albumCache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PictureLoader(Context context) {
        // Each cache may use an eighth of the memory the system gives to the application.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int cacheSize = 1024 * 1024 * activityManager.getMemoryClass() / 8;
        pictureCache = new BitmapCache(cacheSize);
        albumCache = new BitmapCache(cacheSize);
    }

    /**
     * The first call creates the loader from the application context. shutdown() drops it, so the
     * next call creates a new one.
     */
    public static synchronized PictureLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PictureLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void clearAlbumCache() {
        albumCache.evictAll();
    }

    public void clearPictureCache() {
        pictureCache.evictAll();
    }

    /**
     * Album contents go to the album cache.
     */
    public void displayAlbumContent(String url, ImageView imageView, int widthInPixels, int heightInPixels) {
        display(url, imageView, widthInPixels, heightInPixels, -1, albumCache);
    }

    /**
     * Profile pictures go to the picture cache. The view shows the placeholder drawable, or
     * nothing when it is -1, until the picture arrives.
     */
    public void displayImage(String url, ImageView imageView, int widthInPixels, int heightInPixels, int placeholderResId) {
        display(url, imageView, widthInPixels, heightInPixels, placeholderResId, pictureCache);
    }

    /**
     * Downloads the picture into the picture cache, with no view to fill.
     */
    public void preLoad(String url, int widthInPixels, int heightInPixels) {
        if (TextUtils.isEmpty(url) || pictureCache.get(url) != null || executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap = download(url, widthInPixels, heightInPixels);
            if (bitmap != null) {
                pictureCache.put(url, bitmap);
            }
        });
    }

    /**
     * Removes the picture from both caches at every size: the keys equal to the URL, and those
     * made of the URL followed by size parameters ("&w=..&h=..").
     */
    public void removeFromCache(String url) {
        if (!TextUtils.isEmpty(url)) {
            removeFromCache(pictureCache, url);
            removeFromCache(albumCache, url);
        }
    }

    /**
     * Stops the downloads, empties the caches and drops the instance.
     */
    public void shutdown() {
        executor.shutdownNow();
        clearAlbumCache();
        clearPictureCache();
        synchronized (PictureLoader.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * The view's tag is set to the URL. The downloaded picture is set on the main thread only if
     * the tag still equals the URL, so a recycled view never shows a picture meant for another
     * row.
     */
    private void display(String url, ImageView imageView, int widthInPixels, int heightInPixels, int placeholderResId, LruCache<String, Bitmap> cache) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        imageView.setTag(url);

        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        if (placeholderResId != -1) {
            imageView.setImageResource(placeholderResId);
        } else {
            imageView.setImageDrawable(null);
        }

        if (executor.isShutdown()) {
            return;
        }
        final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
        executor.execute(() -> {
            final Bitmap bitmap = download(url, widthInPixels, heightInPixels);
            if (bitmap != null) {
                cache.put(url, bitmap);
                mainHandler.post(() -> {
                    ImageView target = imageViewReference.get();
                    if (target != null && url.equals(target.getTag())) {
                        target.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static void removeFromCache(LruCache<String, Bitmap> cache, String url) {
        for (String key : cache.snapshot().keySet()) {
            if (key.equals(url) || key.startsWith(url + "&")) {
                cache.remove(key);
            }
        }
    }

    /**
     * Returns null when the request fails or the data is not a picture.
     */
    private Bitmap download(String url, int widthInPixels, int heightInPixels) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = ChatApplication.getInstance().getOkHttpClientInstance().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            byte[] data = body.bytes();
            return decode(data, widthInPixels, heightInPixels);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The picture is decoded at the largest power-of-two reduction that still covers the requested
     * size. A size of 0 or less keeps the full picture.
     */
    private static Bitmap decode(byte[] data, int widthInPixels, int heightInPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int inSampleSize = 1;
        if (widthInPixels > 0 && heightInPixels > 0) {
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            while ((halfWidth / inSampleSize) >= widthInPixels && (halfHeight / inSampleSize) >= heightInPixels) {
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Sized in bytes.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> {

        BitmapCache(int maxSizeInBytes) {
            super(maxSizeInBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

}
