package com.branovex.sdk.base.subtitles.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.branovex.sdk.base.subtitles.SubtitlesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows a subtitle file in a SubtitlesView, as an app would, and writes the view as a PNG for
 * each time asked for. Robolectric is the host. Run it with
 * {@code mvn -B test -Dtest=SubtitlesExample -Dfile=example/sample.vtt -Dmime=text/vtt -Dtimes=500,2500}.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesExample {

    /**
     * Reads the system properties file, mime, times and out, each with the default shown, and
     * writes one PNG per time into the out folder.
     */
    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("file", "example/sample.vtt"));
        String mime = System.getProperty("mime", "text/vtt");
        String times = System.getProperty("times", "500,2500");
        File outputFolder = new File(System.getProperty("out", "target/example"));

        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw fail("Cannot read the subtitle file " + file.getAbsolutePath() + ": " + e);
        }

        // The view is set at 1280x720 and the looper is run before anything is drawn, so that
        // getWidth and getHeight below are not 0.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        SubtitlesView view = new SubtitlesView(controller.get());
        controller.get().setContentView(view, new ViewGroup.LayoutParams(1280, 720));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        view.setMeasuredVideoDimensions(1280, 720);

        // The file's folder is the base path, so relative image references resolve.
        String basePath = file.getAbsoluteFile().getParentFile().toURI().toString();
        try {
            // CEA-608 is handed over as raw bytes. Every other type is decoded as UTF-8 text
            // first.
            if ("application/cea-608".equals(mime)) {
                view.parse(mime, content, basePath, 0);
            } else {
                view.parse(mime, new String(content, StandardCharsets.UTF_8), basePath, 0);
            }
        } catch (Exception e) {
            throw fail("Cannot parse " + file + " as " + mime + ": " + e.getMessage());
        }

        // Background work, such as a subtitle image's download, runs at once here: a first frame
        // starts it, and the frame written shows what it brought.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        outputFolder.mkdirs();
        // A time that is not a whole number after trimming throws NumberFormatException and ends
        // the run.
        for (String time : times.split(",")) {
            long timeMs = Long.parseLong(time.trim());
            // Times are given in milliseconds but the view takes microseconds: 500 becomes 500000.
            view.update(timeMs * 1000);
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
            // Black stands for the video frame behind the view.
            canvas.drawColor(Color.BLACK);
            // The black fill has painted over the first frame, so only this frame is written.
            view.draw(canvas);
            // For example "subtitles-500ms.png". A time listed twice writes the same file again.
            File png = new File(outputFolder, "subtitles-" + timeMs + "ms.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(timeMs + " ms: " + png.getPath());
        }
    }

    /**
     * Also prints the message. It returns the error instead of throwing it, so callers write
     * "throw fail(...)" and the compiler sees that the branch ends.
     */
    private static AssertionError fail(String message) {
        System.err.println(message);
        return new AssertionError(message);
    }
}
