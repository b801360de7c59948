package com.branovex.sdk.base.subtitles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** Draws views into bitmaps and reads what was drawn. */
final class Pixels {

    private Pixels() {
    }

    /** A SubtitlesView laid out at 1280x720. */
    static SubtitlesView newView() {
        // The view is not attached to a window, so it is measured and laid out by hand to give
        // draw a 1280x720 size.
        SubtitlesView view = new SubtitlesView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main looper, then draws the view. */
    static Bitmap draw(View view) {
        // Work posted to the main looper runs before the draw, so the bitmap shows what it
        // changed.
        idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bounds of the pixels that are not transparent, or null when there are none. */
    static Rect bounds(Bitmap bitmap) {
        Rect bounds = null;
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != 0) {
                // The index turns into a position: at width 1280, index 1281 is x 1, y 1.
                int x = i % bitmap.getWidth();
                int y = i / bitmap.getWidth();
                if (bounds == null) {
                    // Rect's right and bottom edges are exclusive, so x + 1 and y + 1 are needed
                    // for the pixel itself to lie inside.
                    bounds = new Rect(x, y, x + 1, y + 1);
                } else {
                    bounds.union(x, y);
                    bounds.union(x + 1, y + 1);
                }
            }
        }
        return bounds;
    }

    /** How many pixels have this colour's red, green and blue, at any alpha but 0. */
    static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int pixel : pixels(bitmap)) {
            // The alpha bits are masked off, so 0x80FF0000 matches Color.RED.
            if (pixel != 0 && (pixel & 0xFFFFFF) == (color & 0xFFFFFF)) {
                count++;
            }
        }
        return count;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** A small PNG of one colour. */
    static byte[] png(int color) {
        // The pool tests expect an image of exactly 16x9.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
