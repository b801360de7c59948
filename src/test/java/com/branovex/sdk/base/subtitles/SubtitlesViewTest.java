/*
 * Checks that SubtitlesView, driven by calls to parse, update, onStyleChange and draw, shows each
 * subtitle format only at the right times and paints it as styled. Each test parses a document
 * with a MIME type, base URL and time offset, moves the view to a time in microseconds with
 * update, then inspects the bitmap it draws. Whether anything shows is judged by whether `bounds`
 * of the drawn bitmap is null. Colours are checked by counting or sampling pixels.
 */
package com.branovex.sdk.base.subtitles;

import static com.branovex.sdk.base.subtitles.Pixels.bounds;
import static com.branovex.sdk.base.subtitles.Pixels.count;
import static com.branovex.sdk.base.subtitles.Pixels.draw;
import static com.branovex.sdk.base.subtitles.Pixels.newView;
import static com.branovex.sdk.base.subtitles.Pixels.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;

import com.branovex.subtitles.presentation.SubtitlesStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SubtitlesView as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesViewTest {

    /**
     * Cue 1 has no hours and uses "." before the milliseconds. Cue 2 has hours, uses "," and
     * carries a cue setting after its end time. So one document covers both clock forms, a bold
     * tag and an escaped ampersand.
     */
    static final String VTT = "WEBVTT\n\n1\n00:00.000 --> 00:01.000\nFirst <b>cue</b>\n\n"
            + "2\n00:00:02,000 --> 00:00:03,000 align:start\nSecond &amp; last\n";

    /**
     * JUnit gives each test its own folder and deletes it afterwards, so image files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for every test method, so each test starts with a fresh
     * view and no cues from an earlier test.
     */
    private final SubtitlesView view = newView();

    /**
     * Update must come before draw, because the drawn picture follows the last time the view was
     * moved to.
     */
    private boolean showsAt(long timeUs) {
        view.update(timeUs);
        return bounds(draw(view)) != null;
    }

    @Test
    public void webVttShowsEachCueOnlyInsideItsTime() throws Exception {
        // An offset of 0 keeps the cue times as written: 0 to 1 s and 2 to 3 s.
        view.parse("text/vtt", VTT, "", 0);
        assertTrue(showsAt(500_000));
        // The end time is exclusive: at exactly 1_000_000 µs cue 1 is already gone.
        assertFalse(showsAt(1_000_000));
        assertTrue(showsAt(2_500_000));
        assertFalse(showsAt(3_500_000));

        // A cue block without the leading WEBVTT line must be rejected with an exception rather
        // than shown.
        assertThrows(Exception.class, () -> view.parse("text/vtt", "00:00.000 --> 00:01.000\nNo header\n", "", 0));
    }

    @Test
    public void srtShowsForAnyOtherTextType() throws Exception {
        // The offset of 1_000_000 µs moves the cue from 1–2 s to 2–3 s. So it is hidden at 1.5 s
        // and shown at 2.5 s.
        view.parse("application/x-subrip", "1\r\n00:00:01,000 --> 00:00:02,000\r\nSRT <i>line</i>\r\n", "", 1_000_000);
        assertFalse(showsAt(1_500_000));
        assertTrue(showsAt(2_500_000));
    }

    @Test
    public void ttmlShowsTextEmbeddedImagesAndRelativeUrlImages() throws Exception {
        File images = folder.newFolder("images");
        Files.write(new File(images, "blue.png").toPath(), png(Color.BLUE));
        List<Runnable> downloads = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the URL image loads only when the test
        // runs the queued task.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
                + " xmlns:smpte=\"http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt\"><head><metadata>"
                + "<smpte:image xml:id=\"red\" imagetype=\"PNG\" encoding=\"Base64\">"
                + Base64.encodeToString(png(Color.RED), Base64.DEFAULT) + "</smpte:image></metadata></head>"
                + "<body tts:fontFamily=\"serif\"><div><p begin=\"00:00:00.000\" end=\"00:00:01.000\">Text<br/>"
                + "<span>two</span></p><div begin=\"1s\" end=\"2s\" smpte:backgroundImage=\"#red\"/>"
                + "<div begin=\"2000ms\" end=\"3000ms\" smpte:backgroundImage=\"images/blue.png\"/></div></body></tt>";
        // The folder's file URI is the base that "images/blue.png" resolves against.
        view.parse("application/ttml+xml", ttml, folder.getRoot().toURI().toString(), 0);

        view.update(500_000);
        Rect text = bounds(draw(view));
        // The br splits the first paragraph into two lines, so the text drawn at 0.5 s must be
        // taller than 80 px.
        assertTrue(text.height() > 80);
        view.update(1_500_000);
        // The red image is embedded as Base64 in the document's metadata. It must cover the centre
        // pixel of the 1280x720 view.
        assertEquals(Color.RED, draw(view).getPixel(640, 360));
        view.update(2_500_000);
        // At 2.5 s the blue image has not been loaded yet, so nothing is drawn, and exactly one
        // load has been queued.
        assertNull(bounds(draw(view)));
        assertEquals(1, downloads.size());
        downloads.get(0).run();
        assertEquals(Color.BLUE, draw(view).getPixel(640, 360));

        // Unclosed XML must make parse throw.
        assertThrows(Exception.class, () -> view.parse("application/ttml+xml", "<tt><p>", "", 0));
    }

    /**
     * Builds a CEA-608 byte stream. Each character gets the top bit set, and the text is padded to
     * an even length with a zero byte so that the codes start on a byte pair. Example: "HELLO"
     * with 0x94, 0x2C gives 8 bytes: five letters, a 0 and then the two codes at indexes 6 and 7.
     */
    static byte[] cea608(String text, int... codes) {
        byte[] bytes = new byte[(text.length() + 1) / 2 * 2 + codes.length];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) (text.charAt(i) | 0x80);
        }
        for (int i = 0; i < codes.length; i++) {
            bytes[bytes.length - codes.length + i] = (byte) codes[i];
        }
        return bytes;
    }

    @Test
    public void cea608ShowsTextUntilErasedAndOtherBytesClear() throws Exception {
        view.parse("application/cea-608", cea608("HELLO"), "", 0);
        assertTrue(showsAt(0));
        // 0x94 0x2C is the CEA-608 erase displayed memory command with its parity bit set. It
        // follows the text in the same data, so the caption must disappear.
        view.parse("application/cea-608", cea608("HELLO", 0x94, 0x2C), "", 0);
        assertFalse(showsAt(0));
        view.parse("application/cea-608", cea608("HELLO"), "", 0);
        // The same caption bytes parsed under another MIME type leave nothing shown, even though
        // no erase code was sent.
        view.parse("application/octet-stream", cea608("HELLO"), "", 0);
        assertFalse(showsAt(0));
    }

    @Test
    public void styleChangesWhatIsDrawnAndNullRestoresDefaults() throws Exception {
        view.parse("text/vtt", VTT, "", 0);
        view.update(500_000);
        Bitmap plain = draw(view);
        // The default style draws no pure red, so the red count below can only come from the
        // foreground colour set here.
        assertEquals(0, count(plain, Color.RED));

        SubtitlesStyle style = new SubtitlesStyle();
        style.foregroundColor = Color.RED;
        style.hasForegroundColor = true;
        style.backgroundColor = Color.BLUE;
        style.hasBackgroundColor = true;
        style.edgeType = SubtitleParserHelper.EDGE_TYPE_OUTLINE;
        style.edgeColor = Color.GREEN;
        style.hasEdgeColor = true;
        style.edgeThickness = 3;
        style.hasEdgeThickness = true;
        style.fontScale = 2;
        style.displayAlign = SubtitleParserHelper.DISPLAY_ALIGN_BEFORE;
        style.topMargin = 40;
        style.textAlign = SubtitleParserHelper.TEXT_ALIGN_LEFT;
        style.leftMargin = 30;
        view.onStyleChange(style);
        Bitmap styled = draw(view);
        assertTrue(count(styled, Color.RED) > 0);
        assertTrue(count(styled, Color.BLUE) > 0);
        assertTrue(count(styled, Color.GREEN) > 0);
        Rect bounds = bounds(styled);
        // Top display alignment and left text alignment put the text at the top and left margins,
        // within 3 px.
        assertEquals(30, bounds.left, 3);
        assertEquals(40, bounds.top, 3);
        // A font scale of 2 should make the text about twice as tall. 1.8 leaves room for rounding
        // in font metrics.
        assertTrue(bounds.height() > 1.8 * bounds(plain).height());

        style.typeface = Typeface.MONOSPACE;
        style.hasTypeface = true;
        view.onStyleChange(style);
        // Changing only the typeface must still change the drawing, so the typeface is applied on
        // its own.
        assertFalse(draw(view).sameAs(styled));

        view.onStyleChange(null);
        // A null style must give back exactly the default drawing, pixel for pixel.
        assertTrue(draw(view).sameAs(plain));
    }

    @Test
    public void subtitlesStayInsideTheFittedVideoAreaUnlessDrawnBeyondIt() throws Exception {
        // 4:3 video in the 16:9 view is fitted to 960x720, from x 160 to 1120.
        view.setMeasuredVideoDimensions(1920, 1440);
        view.parse("text/vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nA line wider than the video\n", "", 0);
        view.update(0);
        SubtitlesStyle style = new SubtitlesStyle();
        // Font scale 3 makes the line wider than the 960 px video, and the blue background makes
        // its clipped edges show in the bounds.
        style.fontScale = 3;
        style.backgroundColor = Color.BLUE;
        style.hasBackgroundColor = true;
        view.onStyleChange(style);
        Rect inside = bounds(draw(view));
        assertEquals(160, inside.left);
        assertEquals(1120, inside.right);

        // With drawing beyond the video area turned on, the same line spills past both edges of
        // the fitted video.
        style.drawBeyondVideoArea = true;
        view.onStyleChange(style);
        Rect beyond = bounds(draw(view));
        assertTrue(beyond.left < 160 && beyond.right > 1120);
    }

    @Test
    public void debugRenderingDrawsOutlines() throws Exception {
        view.parse("text/vtt", VTT, "", 0);
        view.update(500_000);
        // Debug rendering draws its outlines in red, which plain text never contains, so the count
        // goes from zero to some.
        assertEquals(0, count(draw(view), Color.RED));
        view.setDebugRendering(true);
        assertTrue(count(draw(view), Color.RED) > 0);
    }

    @Test
    public void drawingWorksBeforeLayoutAndAfterTheSizeWasZero() throws Exception {
        // Built without the `newView` helper, so the view has not been laid out and has no size.
        SubtitlesView unsized = new SubtitlesView(RuntimeEnvironment.getApplication());
        unsized.parse("text/vtt", VTT, "", 0);
        unsized.update(500_000);
        // Drawing into a 1x1 canvas before any layout must not throw.
        unsized.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        unsized.layout(0, 0, 1280, 720);
        assertNotNull(bounds(draw(unsized)));

        // Going through a 0x0 layout and back must still leave the view able to draw.
        unsized.layout(0, 0, 0, 0);
        unsized.layout(0, 0, 1280, 720);
        assertNotNull(bounds(draw(unsized)));
    }
}
