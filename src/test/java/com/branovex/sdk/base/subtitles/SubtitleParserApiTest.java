/*
 * Feeds samples the way a player does: it takes input buffers from SubtitleParserApi, fills and
 * enqueues them, then checks what SubtitlesView draws at chosen times. The api and the helpers run
 * their work on the main looper, so each step is followed by idle() before anything is checked.
 * Some tests build a SubtitleParserHelper directly and attach it with setJNIHelper. A shadow
 * engine records the raw bytes and initialization data for teletext and DVB. ImagePool is driven
 * through ShadowSubtitleParserHelper.callPool with the AsyncTask executor replaced, so each
 * download runs only when a test runs it.
 */
package com.branovex.sdk.base.subtitles;

import static com.branovex.sdk.base.subtitles.Pixels.bounds;
import static com.branovex.sdk.base.subtitles.Pixels.draw;
import static com.branovex.sdk.base.subtitles.Pixels.idle;
import static com.branovex.sdk.base.subtitles.Pixels.newView;
import static com.branovex.sdk.base.subtitles.Pixels.png;
import static com.branovex.sdk.base.subtitles.SubtitlesViewTest.cea608;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import com.branovex.sdk.base.subtitles.buffer.BaseSubtitleInputBuffer;
import com.branovex.sdk.base.subtitles.utilities.SubtitleFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The player's path: samples fed through SubtitleParserApi show in the view. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParserApiTest {

    /**
     * Matches the default of subsampleOffsetUs, meaning the offset is not set.
     */
    private static final long UNSET = Long.MAX_VALUE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SubtitlesView view = newView();
    private final SubtitleParserApi api = new SubtitleParserApi(Looper.getMainLooper(), null);

    {
        // Instance initializers run after the field initializers above them, so view and api
        // already exist here.
        api.setViewParserHelper(view);
    }

    private void format(String mimeType) {
        api.setFormat(new SubtitleFormat(mimeType, Collections.emptyList()));
        // Idling applies the format before the next dequeue. Without it no buffer may be handed
        // out yet.
        idle();
    }

    /**
     * decodeOnly is reset because the same buffer object comes back after it is returned to the
     * api. No subsample sizes means subsamples is null, a single sample.
     */
    private static void fill(BaseSubtitleInputBuffer buffer, byte[] data, long timeUs, long subsampleOffsetUs,
                             int... subsamples) {
        buffer.data = ByteBuffer.wrap(data);
        buffer.timeUs = timeUs;
        buffer.subsampleOffsetUs = subsampleOffsetUs;
        buffer.subsamples = subsamples.length > 0 ? subsamples : null;
        buffer.decodeOnly = false;
    }

    private void feed(String text, long timeUs, long subsampleOffsetUs) {
        feed(text.getBytes(StandardCharsets.UTF_8), timeUs, subsampleOffsetUs);
    }

    private void feed(byte[] data, long timeUs, long subsampleOffsetUs, int... subsamples) {
        BaseSubtitleInputBuffer buffer = api.dequeueInputBuffer();
        fill(buffer, data, timeUs, subsampleOffsetUs, subsamples);
        api.enqueueInputBuffer(buffer, "", true);
        idle();
    }

    /**
     * True when any pixel of the view is not transparent at that time.
     */
    private boolean showsAt(long timeUs) {
        view.update(timeUs);
        return bounds(draw(view)) != null;
    }

    @Test
    public void textSamplesShowAtTheirSampleTime() {
        format("text/vtt");
        // The cue spans 0 to 1 s inside a sample at 2 s. It shows at 2.5 s and not at 0.5 s, so
        // cue times are offset by the sample time.
        feed("WEBVTT\n\n00:00.000 --> 00:01.000\nVTT\n", 2_000_000, UNSET);
        assertFalse(showsAt(500_000));
        assertTrue(showsAt(2_500_000));

        format("text/plain");
        // The sample time is 0 but the subsample offset is 4 s, and the cue shows at 4.5 s. When
        // the offset is set, it is used in place of timeUs.
        feed("1\n00:00:00,000 --> 00:00:01,000\nSRT\n", 0, 4_000_000);
        assertFalse(showsAt(500_000));
        assertTrue(showsAt(4_500_000));

        format("application/ttml+xml");
        feed("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><p begin=\"0s\" end=\"1s\">TTML</p></body></tt>",
                6_000_000, UNSET);
        assertFalse(showsAt(500_000));
        assertTrue(showsAt(6_500_000));
    }

    @Test
    public void subsamplesCarryTtmlAndItsImages() throws Exception {
        format("application/ttml+xml");
        byte[] document = ("<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:smpte=\"http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt\">"
                + "<body><div begin=\"0s\" end=\"1s\" smpte:backgroundImage=\"urn:mpeg:14496-30:subs:2\"/></body></tt>")
                .getBytes(StandardCharsets.UTF_8);
        byte[] blue = png(Color.BLUE);
        byte[] red = png(Color.RED);
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        sample.write(document);
        sample.write(blue);
        sample.write(red);
        // Three subsamples share one buffer: the TTML document, a blue PNG and a red PNG. The
        // background image reference ending in 2 must show red, so the count includes the document
        // as index 0.
        feed(sample.toByteArray(), 1_000_000, UNSET, document.length, blue.length, red.length);
        view.update(1_500_000);
        assertEquals(Color.RED, draw(view).getPixel(640, 360));
    }

    /**
     * Builds an MP4 box: a 4-byte big-endian size that counts the 8-byte header, then the
     * 4-character type. For example, box("vtte") is 8 bytes with size 8.
     */
    private static byte[] box(String type, byte[]... contents) {
        byte[] content = concat(contents);
        return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(content).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    @Test
    public void mp4WebVttBoxesBecomeCues() {
        format("application/x-mp4-vtt");
        byte[] cue = box("vttc", box("sttg", "align:start".getBytes(StandardCharsets.UTF_8)),
                box("payl", "MP4 cue".getBytes(StandardCharsets.UTF_8)));
        // A free box with 5 content bytes ahead of the cue is skipped, and the cue still shows.
        feed(concat(box("free", new byte[5]), cue), 1_000_000, UNSET);
        assertFalse(showsAt(500_000));
        assertTrue(showsAt(1_500_000));

        // A sample with no cue ends the earlier ones.
        feed(box("vtte"), 2_000_000, UNSET);
        assertFalse(showsAt(2_500_000));

        // Four trailing bytes are too few for an 8-byte box header. The whole sample is rejected
        // and logged, and even the valid cue in it does not show.
        feed(concat(cue, new byte[4]), 3_000_000, UNSET);
        assertFalse(showsAt(3_500_000));
        assertTrue(ShadowLog.getLogsForTag("SubtitleParserHelper").stream()
                .anyMatch(log -> log.msg.contains("Invalid Mp4 WebVTT Top Level box header")));
    }

    private BaseSubtitleInputBuffer enqueueCea608(byte[] data, long timeUs, boolean parse) {
        BaseSubtitleInputBuffer buffer = api.dequeueInputBuffer();
        fill(buffer, data, timeUs, UNSET);
        api.enqueueInputBuffer(buffer, "", parse);
        idle();
        return buffer;
    }

    private Integer widthAt(long timeUs) {
        view.update(timeUs);
        Rect bounds = bounds(draw(view));
        return bounds == null ? null : bounds.width();
    }

    @Test
    public void cea608BuffersWaitForThePositionAndAreParsedInTimeOrder() {
        format("application/cea-608");
        enqueueCea608(cea608("WWWWWWWWWW"), 3_000_000, true);
        enqueueCea608(cea608("I"), 2_000_000, true);
        assertNull(widthAt(2_000_000));
        api.updatePlayerPosition(2_000_000);
        idle();
        int narrow = widthAt(2_000_000);
        api.updatePlayerPosition(3_000_000);
        idle();
        assertTrue(widthAt(3_000_000) > 3 * narrow);

        // Equal times are parsed in arrival order: the text, then its erase.
        enqueueCea608(cea608("I"), 4_000_000, true);
        enqueueCea608(cea608("", 0x94, 0x2C), 4_000_000, true);
        api.updatePlayerPosition(4_000_000);
        idle();
        assertNull(widthAt(4_000_000));

        // Neither a decode-only buffer nor one enqueued with parse false draws anything. The erase
        // at 4 s left the screen empty, so the view stays blank at 5 s.
        BaseSubtitleInputBuffer decodeOnly = api.dequeueInputBuffer();
        fill(decodeOnly, cea608("I"), 5_000_000, UNSET);
        decodeOnly.decodeOnly = true;
        api.enqueueInputBuffer(decodeOnly, "", true);
        enqueueCea608(cea608("I"), 5_000_000, false);
        api.updatePlayerPosition(5_000_000);
        idle();
        assertNull(widthAt(5_000_000));
    }

    @Test
    public void cea608HandsOutTenBuffersAndFlushDropsQueuedOnes() {
        // A helper built directly and given the CEA-608 format hands out ten buffers; the eleventh
        // dequeue returns null.
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        view.setJNIHelper(helper);
        helper.setFormat(new SubtitleFormat("application/cea-608", null));
        idle();
        List<BaseSubtitleInputBuffer> out = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            out.add(helper.dequeueInputBuffer());
        }
        assertNull(helper.dequeueInputBuffer());
        fill(out.get(0), cea608("I"), 1_000_000, UNSET);
        helper.enqueueInputBuffer(out.get(0), "", true);
        // flush drops the enqueued buffer before the position reaches it, so nothing is drawn, and
        // afterwards a buffer can be dequeued again.
        helper.flush();
        helper.updatePlayerPosition(1_000_000);
        idle();
        view.update(1_000_000);
        assertNull(bounds(draw(view)));
        assertNotNull(helper.dequeueInputBuffer());
    }

    @Test
    public void teletextAndDvbBytesAndInitializationDataReachTheEngine() {
        for (String mimeType : new String[] {"application/dvbttx", "application/dvbsubs"}) {
            SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
            ShadowSubtitleParserHelper engine = Shadow.extract(helper);
            List<byte[]> initializationData = Collections.singletonList(new byte[] {1, 2, 3});
            helper.setFormat(new SubtitleFormat(mimeType, initializationData));
            idle();
            assertSame(initializationData, engine.initializationData);

            BaseSubtitleInputBuffer buffer = helper.dequeueInputBuffer();
            fill(buffer, new byte[] {4, 5, 6, 7}, 0, UNSET);
            // Only the bytes up to the limit reach the engine: 4, 5, 6, without 7.
            buffer.data.limit(3);
            helper.enqueueInputBuffer(buffer, "", true);
            idle();
            assertArrayEquals(new byte[] {4, 5, 6}, engine.lastBytes);

            // Clearing the recorded data shows that flush hands the same initialization data to
            // the engine again.
            engine.initializationData = null;
            helper.flush();
            idle();
            assertSame(initializationData, engine.initializationData);
        }
    }

    @Test
    public void initializeWithWebvttShowsTheTextForOneSecond() throws Exception {
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        helper.initializeWithWebvtt("Hello");
        view.setJNIHelper(helper);
        // The text shows from 0 up to 999 ms and is gone at exactly 1 s.
        assertTrue(showsAt(999_000));
        assertFalse(showsAt(1_000_000));
    }

    @Test
    public void unknownTypesAreLoggedAndOneBufferIsOutAtATime() {
        format("application/x-unknown");
        assertTrue(ShadowLog.getLogsForTag("SubtitleParserHelper").stream()
                .anyMatch(log -> log.msg.contains("Unknown mime type for subtitle track: application/x-unknown")));
        // An unknown type is logged and hands out no buffer.
        assertNull(api.dequeueInputBuffer());

        format("text/vtt");
        BaseSubtitleInputBuffer buffer = api.dequeueInputBuffer();
        // For text/vtt only one buffer is out at a time. Enqueuing it with parse false, even with
        // empty data, makes that same object available again.
        assertNull(api.dequeueInputBuffer());
        fill(buffer, new byte[0], 0, UNSET);
        api.enqueueInputBuffer(buffer, "", false);
        idle();
        assertSame(buffer, api.dequeueInputBuffer());
    }

    @Test
    public void disableLeavesTheViewDrawingNothing() {
        format("text/vtt");
        feed("WEBVTT\n\n00:00.000 --> 00:01.000\nVTT\n", 0, UNSET);
        assertTrue(showsAt(500_000));
        // disable must be followed by idle before the view drops what it showed.
        api.disable();
        idle();
        assertFalse(showsAt(500_000));
    }

    @Test
    public void imagePoolFetchesUrlsOnceKeepsEqualImagesAndHoldsTen() throws Exception {
        List<Runnable> downloads = new ArrayList<>();
        // Downloads are collected instead of run, so the test decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        File image = folder.newFile("image.png");
        Files.write(image.toPath(), png(Color.RED));
        String url = image.toURI().toString();
        ImagePool pool = new ImagePool();
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));
        // A second request for the same URL while the first is pending starts no new download.
        // Both calls return null until the image is decoded.
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));
        assertEquals(1, downloads.size());
        downloads.get(0).run();
        idle();
        // Once the download has run and the looper is idle, the URL resolves to the image's size,
        // 16x9.
        assertEquals(new Point(16, 9), ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));

        Field field = ImagePool.class.getDeclaredField("imagePool");
        field.setAccessible(true);
        Map<?, ?> images = (Map<?, ?>) field.get(pool);
        ShadowSubtitleParserHelper.callPool(pool, "storeImageFromBinaryData", "id", png(Color.RED));
        Object kept = images.get("id");
        ShadowSubtitleParserHelper.callPool(pool, "storeImageFromBinaryData", "id", png(Color.RED));
        // Storing equal image bytes under an id already present keeps the first entry object.
        assertSame(kept, images.get("id"));

        // Nine more ids make eleven keys for ten places. The URL, stored first, is the one
        // dropped, and id stays.
        for (int i = 0; i < 9; i++) {
            ShadowSubtitleParserHelper.callPool(pool, "storeImageFromBinaryData", "image" + i, png(Color.BLUE));
        }
        assertFalse(images.containsKey(url));
        assertTrue(images.containsKey("id"));
    }

    @Test
    public void failedImagesAreTriedAgain() throws Exception {
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        File image = new File(folder.getRoot(), "late.png");
        String url = image.toURI().toString();
        ImagePool pool = new ImagePool();
        // The file does not exist yet, so the first download fails.
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));
        downloads.get(0).run();
        idle();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // Each failed download lets the next request start a new download. Invalid bytes also
        // count as a failure, and only the third try, with a real PNG, yields a size.
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));
        downloads.get(1).run();
        idle();
        Files.write(image.toPath(), png(Color.RED));
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));
        downloads.get(2).run();
        idle();
        assertEquals(new Point(16, 9), ShadowSubtitleParserHelper.callPool(pool, "storeImageFromURI", url));

        // Bytes that do not decode as an image return null both times.
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromBinaryData", "broken", new byte[] {1, 2, 3}));
        assertNull(ShadowSubtitleParserHelper.callPool(pool, "storeImageFromBinaryData", "broken", new byte[] {1, 2, 3}));
    }
}
