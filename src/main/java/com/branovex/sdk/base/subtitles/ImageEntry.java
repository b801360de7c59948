/*
 * Holds one subtitle image in whichever form it arrived: Base64 text, raw bytes or a decoded
 * Bitmap. Later forms are derived lazily along getBitmap → getData → Base64 decode. Each earlier
 * form is dropped once the next exists, so the hash of the Base64 text and of the bytes is cached
 * just before that happens. equals compares these cached hashes first and falls back to
 * Bitmap.sameAs, which lets ImagePool skip replacing an entry whose content is unchanged.
 */
package com.branovex.sdk.base.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.util.Arrays;

final class ImageEntry {

    private static final String TAG = "ImageEntry";

    @Nullable
    private Bitmap bitmap;
    @Nullable
    private String base64Data;
    @Nullable
    private byte[] data;
    /**
     * Separate flags record whether a hash was taken, since any int, including 0, is a valid hash.
     */
    private boolean base64HashCalculated;
    private int base64Hash;
    private boolean dataHashCalculated;
    private int dataHash;

    public ImageEntry(@NonNull String base64Data) {
        this.base64Data = base64Data;
        this.data = null;
        base64HashCalculated = false;
        dataHashCalculated = false;
    }

    public ImageEntry(@NonNull byte[] data) {
        this.base64Data = null;
        this.data = data;
        base64HashCalculated = false;
        dataHashCalculated = false;
    }

    public ImageEntry(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        this.base64Data = null;
        data = null;
        base64HashCalculated = false;
        dataHashCalculated = false;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ImageEntry other = (ImageEntry) obj;

        // The Base64 hash survives getData clearing the text, so two entries built from the same
        // string match without decoding.
        if (getBase64Hash() != null && other.getBase64Hash() != null) {
            return getBase64Hash().equals(other.getBase64Hash());
        }
        // getDataHash may decode the Base64 text into bytes as a side effect, so equals can
        // allocate.
        if (getDataHash() != null && other.getDataHash() != null) {
            return getDataHash().equals(other.getDataHash());
        }

        // Reached when the two sides lack a common hash, as with entries built from a Bitmap,
        // which have neither hash.
        return this.bitmap.sameAs(other.bitmap);
    }

    @Nullable
    public Bitmap getBitmap() {
        // A successful decode drops the byte array once the data hash is taken; the hash still
        // serves equals. After a failed decode the bytes are kept, so a later call decodes again.
        if (bitmap == null) {
            // assert that we have data to work with, calculate hash etc
            getData();
            // decodeByteArray returns null for bytes that are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                Log.e(TAG, "getBitmap() - Image is null after decode!!");
            }
            // assert we have some hash to work with
            getDataHash();
            // save memory, clean up data already..
            if (bitmap != null) {
                data = null;
            }
        }
        return bitmap;
    }

    @Nullable
    byte[] getData() {
        // The decode runs at most once; the text's hash is taken before the text is dropped, since
        // it cannot be computed afterwards.
        if (data == null && base64Data != null) {
            data = Base64.decode(base64Data, Base64.DEFAULT);
            getBase64Hash();
            base64Data = null;
        }
        return data;
    }

    @Nullable
    private Integer getBase64Hash() {
        if (!base64HashCalculated) {
            // A null result means the hash was never taken and the text is gone, as for entries
            // made from bytes or a Bitmap.
            if (base64Data == null) {
                return null;
            }
            else {
                base64HashCalculated = true;
                base64Hash = base64Data.hashCode();
            }
        }
        return base64Hash;
    }

    @Nullable
    private Integer getDataHash() {
        if (!dataHashCalculated) {
            if (data == null) {
                //make sure we have the binary data
                getData();
            }

            if (data == null) {
                return null;
            }
            else {
                // Arrays.hashCode hashes the content, so two distinct arrays with equal bytes give
                // equal hashes.
                dataHash = Arrays.hashCode(getData());
                dataHashCalculated = true;
            }
        }
        return dataHash;
    }

}
