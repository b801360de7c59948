/*
 * Caches up to ten subtitle images, keyed by URL or embedded id, and draws them onto a canvas.
 * Embedded Base64 or byte data goes through storeImage, which keeps an existing entry when its
 * content is equal and returns the bitmap's size. A URL not yet cached or pending starts an
 * ImageDownloadTask; the task calls addImage when it finishes. Map reads and writes hold this
 * object's monitor, while pendingDownloadURLs is a concurrent map and is used outside it. The draw
 * methods look up an entry and scale its bitmap into the target rectangle of the canvas set
 * through setCanvas.
 */
package com.branovex.sdk.base.subtitles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePool {

    private static final String TAG = "ImagePool";
    private static final int IMAGE_POOL_SIZE = 10;
    private static final Paint IMAGE_PAINT = new Paint();
    /**
     * The map keeps insertion order, so adding an 11th key evicts the earliest inserted one;
     * re-putting an existing key keeps its place.
     */
    private final Map<String, ImageEntry> imagePool = new LinkedHashMap<String, ImageEntry>(IMAGE_POOL_SIZE) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return (size() > IMAGE_POOL_SIZE);
        }
    };
    /**
     * URLs with a download in flight, so each URL is fetched only once until it lands in the pool;
     * a failed download removes its mark so the URL is fetched again.
     */
    ConcurrentHashMap<String, String> pendingDownloadURLs = new ConcurrentHashMap<String, String>();

    @Nullable
    private Canvas subtitlesCanvas;

    /**
     * While the canvas is null, renderImage draws nothing.
     */
    void setCanvas(@Nullable Canvas canvas) {
        this.subtitlesCanvas = canvas;
    }

    private void drawImageFromURI(String uri, int left, int top, int right, int bottom) {
        ImageEntry image;
        // Only the lookup holds the monitor; decoding in getBitmap and drawing run outside it.
        synchronized (this) {
            image = imagePool.get(uri);
        }
        if (image != null) {
            renderImage(left, top, right, bottom, image);
        }
    }

    private void drawImageFromId(String id, int left, int top, int right, int bottom) {
        ImageEntry image;
        synchronized (this) {
            image = imagePool.get(id);
        }
        if (image != null) {
            renderImage(left, top, right, bottom, image);
        }
    }

    private void renderImage(int left, int top, int right, int bottom, ImageEntry image) {
        if (subtitlesCanvas != null && image != null && image.getBitmap() != null) {
            // The source rectangle covers the whole bitmap, and drawBitmap stretches it into the
            // target without keeping aspect ratio; for example, 100x50 drawn into 200x200 is
            // doubled in width and quadrupled in height.
            Rect src = new Rect(0, 0, image.getBitmap().getWidth(), image.getBitmap().getHeight());
            Rect target = new Rect(left, top, right, bottom);
            subtitlesCanvas.drawBitmap(image.getBitmap(), src,  target, IMAGE_PAINT);
        }

    }

    private Point storeImageFromBase64Data(String id, String data) {
        return storeImage(id, new ImageEntry(data));
    }

    private Point storeImageFromBinaryData(String id, byte[] data) {
        return storeImage(id, new ImageEntry(data));
    }

    @Nullable
    private Point storeImage(@NonNull String id, @NonNull ImageEntry newEntry) {
        ImageEntry image;
        synchronized (this) {
            image = imagePool.get(id);
        }
        // When the data equals the stored entry, the old entry and its decoded bitmap are kept;
        // new or changed data replaces it.
        if (image == null || !image.equals(newEntry)) {
            try {
                addImage(id, newEntry);
                // getBitmap decodes synchronously here; null means undecodable data, and the entry
                // stays stored anyway.
                if (newEntry.getBitmap() == null) {
                    return null;
                }
                else {
                    return new Point(newEntry.getBitmap().getWidth(), newEntry.getBitmap().getHeight());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while decoding embedded image " + id + ": " + e.getMessage(), e);
                return null;
            }
        }
        else {
            if (image.getBitmap() != null) {
                return new Point(image.getBitmap().getWidth(), image.getBitmap().getHeight());
            }
            else {
                return null;
            }
        }
    }

    private Point storeImageFromURI(String uri) {
        ImageEntry image;
        synchronized (this) {
            image = imagePool.get(uri);
        }
        // Returns null while the download is pending; a later call after addImage gets the size.
        if (image == null) {
            addImageFromURI(uri);
            return null;
        } else {
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null) {
                return null;
            }
            return new Point(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private boolean addImageFromURI(String imageURI) {
        synchronized (this) {
            // Every path returns true.
            if (pendingDownloadURLs.containsKey(imageURI) || imagePool.containsKey(imageURI)) {
                // We're already downloading/downloaded it
                return true;
            }
        }

        pendingDownloadURLs.put(imageURI, imageURI);

        synchronized (this) {
            ImageDownloadTask task = new ImageDownloadTask(this);
            task.execute(imageURI);
        }

        return true;
    }

    void addImage(String key, ImageEntry imageEntry) {
        // The pending mark is removed before the put.
        pendingDownloadURLs.remove(key);
        synchronized (this) {
            imagePool.put(key, imageEntry);
        }
    }

    void clear() {
        synchronized (this) {
            // Pending downloads are untouched, so a download still in flight can add its image
            // after the clear.
            imagePool.clear();
        }
    }

}
