/*
 * Fetches one image URL on an AsyncTask worker thread and decodes it into a Bitmap. doInBackground
 * stores the URL and any thrown exception in fields. onPostExecute then reads those fields back on
 * the main thread. On success the bitmap goes into the ImagePool through addImage, which also
 * clears the pending mark; on failure only the pending mark is removed, so the URL can be
 * requested again.
 */
package com.branovex.sdk.base.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.branovex.logutils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "ImageDownloadTask";

    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes writes from
     * doInBackground visible to onPostExecute.
     */
    private Exception exception;
    private String url;
    private ImagePool imagePool = null;

    ImageDownloadTask(ImagePool imagePool) {
        this.imagePool = imagePool;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // The URL is recorded before loading so the failure branch can log it and unmark it.
            url = params[0];
            return loadImageFromUri(url);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (exception == null) {
            if (image != null) {
                // addImage removes the URL from pendingDownloadURLs itself.
                imagePool.addImage(url, new ImageEntry(image));
            }
            else {
                // A null image with no exception means the stream could not be decoded. Nothing is
                // added to the pool, and the URL may be fetched again.
                Log.e(TAG, "Unable to add subtitle image to pool: " + url);
                imagePool.pendingDownloadURLs.remove(url);
            }
        }
        else {
            Log.e(TAG, "Unable to load subtitle image from '" + url + "': " + exception.getMessage(), exception);
            imagePool.pendingDownloadURLs.remove(url);
        }
    }

    private Bitmap loadImageFromUri(String imageURI) throws IOException {
        URL url = new URL(imageURI);
        try (InputStream stream = url.openConnection().getInputStream()) {
            // decodeStream returns null for undecodable data rather than throwing;
            // try-with-resources closes the stream on both outcomes.
            return BitmapFactory.decodeStream(stream);
        }
    }

}
