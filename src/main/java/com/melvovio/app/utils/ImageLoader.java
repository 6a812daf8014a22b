package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import database.Database;

/**
 * Loads images from their URLs off the main thread, keeps them in memory and hands them back on
 * the main thread (null when there is none or it fails).
 */
public class ImageLoader {
    /** Whether an image arrived. */
    public interface LoadCallback {
        void onFailure();

        void onSuccess();
    }

    public static void loadImage(String url, ImageView view) {
        displayImage(view, url);
    }

    public static void loadInto(String url, ImageView view) {
        displayImage(view, url);
    }

    public static void loadImage(ImageView view, String url) {
        displayImage(view, url);
    }

    public static void loadImage(ImageView view, String url, int placeholder) {
        load(view, url, placeholder);
    }

    public static void loadImage(String url, final ImageView view, final LoadCallback callback) {
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                if (bitmap == null) {
                    callback.onFailure();
                } else {
                    view.setImageBitmap(bitmap);
                    callback.onSuccess();
                }
            }
        });
    }

    /** Told whether an image loaded. */
    public interface ImageCallback2 {
        void onImageLoaded();

        void onImageFailed();
    }

    public static void loadImage(String url, final ImageView view, final ImageCallback2 callback) {
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                if (bitmap == null) {
                    callback.onImageFailed();
                } else {
                    view.setImageBitmap(bitmap);
                    callback.onImageLoaded();
                }
            }
        });
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    private static final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static Bitmap fetch(String url) {
        if (StringUtils.isEmpty(url)) return null;
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) return bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            AppLogger.LogWriter.log("ImageLoader", url + ": " + e);
        }
        if (bitmap != null) cache.put(url, bitmap);
        return bitmap;
    }

    public static void loadBitmap(final String url, final ImageCallback callback) {
        deliver(() -> fetch(url), callback);
    }

    /** Makes the picture off the main thread and hands it to the callback on it. */
    private static void deliver(final java.util.function.Supplier<Bitmap> picture, final ImageCallback callback) {
        executor.execute(() -> {
            final Bitmap bitmap = picture.get();
            main.post(() -> callback.onImageLoaded(bitmap));
        });
    }

    public static void load(String url, ImageCallback callback) {
        loadBitmap(url, callback);
    }

    /** Loads the image, scaled down to fit width x height where it is larger. */
    public static void load(String url, final int width, final int height, final ImageCallback callback) {
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                float scale = bitmap == null ? 1 : Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
                callback.onImageLoaded(scale == 1 ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true));
            }
        });
    }

    /** Loads the image scaled to fill height x width. */
    public static void loadScaled(String url, final int height, final int width, final ImageCallback callback) {
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                callback.onImageLoaded(bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true));
            }
        });
    }

    public static void displayImage(final ImageView view, String url) {
        view.setTag(url);
        final String wanted = url;
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // A recycled view may show another image by now.
                if (bitmap != null && wanted.equals(view.getTag())) view.setImageBitmap(bitmap);
            }
        });
    }

    /** Shows the placeholder until the image is there. */
    public static void load(ImageView view, String url, int placeholder) {
        view.setImageResource(placeholder);
        displayImage(view, url);
    }

    public static void load(ImageView view, String url) {
        displayImage(view, url);
    }

    /** Fetches the event's launcher icons, so that the launcher shows them at once. */
    public static void prepareEvent(String eventId) {
        for (DataRecord launcher : Database.getRecords("launchers", "eventid", eventId, null)) {
            fetch(launcher.get("icon"));
        }
    }

    /** Loads the image scaled to the width (or height; 0 keeps the aspect), with a placeholder. */
    public static void loadResized(final ImageView view, String url, final int height, final int width, int placeholder) {
        view.setImageResource(placeholder);
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                if (bitmap == null) return;
                int w = width > 0 ? width : bitmap.getWidth() * height / bitmap.getHeight();
                int h = height > 0 ? height : bitmap.getHeight() * width / bitmap.getWidth();
                view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, Math.max(1, w), Math.max(1, h), true));
            }
        });
    }

    /** The image at the address (a web address fetched now, off the main thread). */
    public static Bitmap decodeBitmap(String url) {
        return fetch(url);
    }

    /** Decodes the picture file off the main thread and hands it back on it (null when it is none). */
    public static void decodeAsync(final String path, final ImageCallback callback) {
        deliver(() -> BitmapFactory.decodeFile(path), callback);
    }

    public static void loadUri(ImageView view, android.net.Uri uri) {
        loadUriScaled(view, uri, 0, 0);
    }

    /** Shows the picture at the address scaled to height x width (0: as it is). */
    public static void loadUriScaled(final ImageView view, android.net.Uri uri, int height, int width) {
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) view.setImageBitmap(width > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
        } catch (IOException | RuntimeException e) {
            AppLogger.LogWriter.logError("ImageLoader", "no picture at " + uri + ": " + e);
        }
    }

    /** Writes the picture of src, scaled to width x height, to dst in the format. */
    public static void saveCompressed(String src, String dst, Bitmap.CompressFormat format, int quality, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src), width, height, true);
        try (java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
            bitmap.compress(format, quality, out);
        }
    }

    /** The file path of a picture's address (a file, or a media item that has one); null when it has none. */
    public static String getRealPath(android.content.Context context, android.net.Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (android.database.Cursor cursor = context.getContentResolver().query(uri, new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Copies the picture at the address into the app's cache; the copy's address, or null. */
    public static android.net.Uri copyToCache(android.content.Context context, android.net.Uri uri) {
        java.io.File copy = new java.io.File(context.getCacheDir(), "picture_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri); java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return android.net.Uri.fromFile(copy);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Saves the picture as a JPEG at the path and hands it back. */
    public static Bitmap saveScaled(Bitmap bitmap, String path) throws IOException {
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return bitmap;
    }
}
