/*
 * Connects a player to a native subtitle parser and renderer, with all parsing done on the
 * playback looper thread. The public methods post messages to parserHandler, and handleMessage
 * passes each one to the current Helper, which handleFormat picks from the track's sample MIME
 * type. Each Helper hands out input buffers, then passes the returned bytes or text to a native
 * parse method with a time offset. CEA-608 buffers are held back until the player position reaches
 * their time. The constructor creates the native instance, which MSG_DISPOSE or finalization
 * frees; the native setters at the end configure rendering.
 */
package com.branovex.sdk.base.subtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.sdk.base.subtitles.buffer.BaseSubtitleInputBuffer;
import com.branovex.sdk.base.subtitles.utilities.ParsableByteArray;
import com.branovex.sdk.base.subtitles.utilities.SubtitleFormat;
import com.branovex.sdk.base.subtitles.utilities.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Helper to facilitate subtitle parsing and rendering in native code.
 *
 */
@SuppressWarnings("unused")
public class SubtitleParserHelper implements Handler.Callback {
    /**
     * Unknown type.
     */
    static final int TYPE_UNKNOWN = -1;

    /**
     * WebVTT format.
     */
    static final int TYPE_WEBVTT = 0;

    /**
     * SRT format.
     */
    static final int TYPE_SRT = 1;

    /**
     * TTML format.
     */
    static final int TYPE_TTML = 2;

    /**
     * CEA608 format.
     */
    static final int TYPE_CEA608 = 3;

    /**
     * WebVTT in MP4
     */
    static final int TYPE_MP4_WEBVTT = 4;


    /**
     * Image pool
     */
    static final int TYPE_IMAGE_POOL = 5;

    /**
     * TTX subs
     */
    static final int TYPE_TTX = 6;

    /**
     * DVB subs
     */
    static final int TYPE_DVB = 7;

    /**
     * Edge type none.
     */
    static final int EDGE_TYPE_NONE = 0;

    /**
     * Edge type outline.
     */
    static final int EDGE_TYPE_OUTLINE = 1;

    /**
     * Edge type dropshadow.
     */
    static final int EDGE_TYPE_DROP_SHADOW = 2;

    /**
     * Edge type raised.
     */
    static final int EDGE_TYPE_RAISED = 3;

    /**
     * Edge type depressed.
     */
    static final int EDGE_TYPE_DEPRESSED = 4;

    /**
     * Text alignment values passed to setTextAlign, grouped by the TextAlign annotation below.
     */
    static final int TEXT_ALIGN_DEFAULT = 0;

    static final int TEXT_ALIGN_LEFT = 1;

    static final int TEXT_ALIGN_CENTER = 2;

    static final int TEXT_ALIGN_RIGHT = 3;

    static final int TEXT_ALIGN_START = 4;

    static final int TEXT_ALIGN_END = 5;

    static final int TEXT_ALIGN_AUTO = 6;

    /**
     * Display alignment values passed to setDisplayAlign, grouped by DisplayAlign.
     */
    static final int DISPLAY_ALIGN_DEFAULT = 0;

    static final int DISPLAY_ALIGN_BEFORE = 1;

    static final int DISPLAY_ALIGN_CENTER = 2;

    static final int DISPLAY_ALIGN_AFTER = 3;

    static final int DISPLAY_ALIGN_AUTO = 4;

    /**
     * Image scaling values passed to setImageScalingMode, grouped by ScalingMode.
     */
    static final int IMAGE_SCALE_FILL = 0;

    static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;

    static final int IMAGE_SCALE_WIDTH_TOP = 2;

    static final int IMAGE_SCALE_FIT = 3;

    /**
     * SOURCE retention means these IntDef annotations are only checked by lint, so any int still
     * reaches the native setters at runtime.
     */
    @IntDef({EDGE_TYPE_NONE, EDGE_TYPE_OUTLINE, EDGE_TYPE_DROP_SHADOW, EDGE_TYPE_RAISED,
            EDGE_TYPE_DEPRESSED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EdgeType {
    }

    @IntDef({TEXT_ALIGN_DEFAULT, TEXT_ALIGN_LEFT, TEXT_ALIGN_CENTER, TEXT_ALIGN_RIGHT, TEXT_ALIGN_START, TEXT_ALIGN_END, TEXT_ALIGN_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TextAlign {
    }

    @IntDef({DISPLAY_ALIGN_DEFAULT, DISPLAY_ALIGN_BEFORE, DISPLAY_ALIGN_CENTER, DISPLAY_ALIGN_AFTER, DISPLAY_ALIGN_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayAlign {
    }

    @IntDef({IMAGE_SCALE_FILL, IMAGE_SCALE_WIDTH_BOTTOM, IMAGE_SCALE_WIDTH_TOP, IMAGE_SCALE_FIT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScalingMode {
    }

    /**
     * Base helper interface
     */
    private interface Helper {
        /**
         * Returns null when no buffer is free; a non-null buffer must come back through
         * enqueueInputBuffer before it can be handed out again.
         */
        @Nullable
        BaseSubtitleInputBuffer dequeueInputBuffer();

        /**
         * Runs on the parser thread through handleSample; when parse is false the buffer is only
         * recycled.
         */
        void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse);

        void onPlayerPositionUpdated(long positionUs);

        void flush();

        void release();
    }

    /**
     * Base class for most subtitle formats to manage a simple queue.
     */
    private abstract class BaseHelper implements Helper {
        /**
         * True from dequeue until enqueue or flush; with one shared buffer, at most one can be
         * outstanding.
         */
        protected boolean isInputBufferDequeued;
        @NonNull
        protected final BaseSubtitleInputBuffer inputBuffer = new BaseSubtitleInputBuffer();

        /**
         * Native type id that flush sends again after clearing the pool.
         */
        protected int type;

        protected BaseHelper(int type) {
            this.type = type;
        }

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            // A second dequeue before the first buffer is enqueued returns null, so the caller has
            // to wait for the parser thread.
            if (isInputBufferDequeued) {
                return null;
            }
            isInputBufferDequeued = true;
            return inputBuffer;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse) {
            // A buffer that arrives while the flag is false, for example after a flush cleared it,
            // is neither parsed nor recycled.
            if (isInputBufferDequeued) {
                if (parse) {
                    // Long.MAX_VALUE means no subsample offset is set, e.g. timeUs 5000000 with
                    // subsampleOffsetUs Long.MAX_VALUE gives 5000000.
                    long timeUs = buffer.subsampleOffsetUs == Long.MAX_VALUE ? buffer.timeUs : buffer.subsampleOffsetUs;
                    try {
                        // With more than one subsample the raw backing array and subsample sizes
                        // go to native code; otherwise bytes 0 to limit are decoded with the
                        // platform default charset.
                        if (buffer.subsamples != null && buffer.subsamples.length > 1) {
                            parseStringSubsamples(buffer.data.array(), buffer.subsamples, timeUs);
                        } else {
                            parseString(new String(buffer.data.array(), 0, buffer.data.limit()), baseUrl, timeUs);
                        }
                    } catch (Exception e) {
                        // Parse errors are logged and swallowed, and the flag below is still
                        // cleared so the buffer is reusable.
                        Log.e(TAG, "Unable to parse subtitle sample: " + e.getMessage(), e);
                    }
                }
                // Cleared even when parse is false, so the buffer can be dequeued again, under the
                // lock that dequeueInputBuffer uses.
                synchronized (this) {
                    isInputBufferDequeued = false;
                }
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) {
            // nothing to do here
        }

        @Override
        public void flush() {
            // Drops parsed native cues, then setType below sets up the native side again with the
            // same format.
            clearPool();
            isInputBufferDequeued = false;
            setType(type);
        }

        @Override
        public void release() {
        }

    }

    /**
     * WebVtt format
     */
    private class WebVttHelper extends BaseHelper {
        WebVttHelper() {
            super(TYPE_WEBVTT);
        }
    }

    /**
     * TTML format
     */
    private class TtmlHelper extends BaseHelper {
        TtmlHelper() {
            super(TYPE_TTML);
        }
    }

    /**
     * SRT format
     */
    private class SrtHelper extends BaseHelper {
        SrtHelper() {
            super(TYPE_SRT);
        }
    }


    /**
     * TTX subs format
     */
    private class TtxSubsHelper extends BaseHelper {
        /**
         * Kept so that flush can send the same initialization data again.
         */
        private List<byte[]> initializationData;

        TtxSubsHelper(@NonNull List<byte[]> initializationData) {
            super(TYPE_TTX);
            this.initializationData = initializationData;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse) {
            if (isInputBufferDequeued) {
                if (parse) {
                    // Uses timeUs directly; subsampleOffsetUs is not consulted for this format.
                    long timeUs = buffer.timeUs;
                    try {
                        // Copies exactly limit bytes, so bytes beyond the limit in the backing
                        // array never reach the parser.
                        parseByteArray(Arrays.copyOfRange(buffer.data.array(), 0, buffer.data.limit()), timeUs);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to parse subtitle sample: " + e.getMessage(), e);
                    }
                }
                synchronized (this) {
                    isInputBufferDequeued = false;
                }
            }
        }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            // Sends the type together with the stored initialization data, as handleFormat did at
            // creation.
            setTypeAndData(type, initializationData);
        }
    }

    /**
     * DVB subs format
     */
    private class DvbSubsHelper extends BaseHelper {
        /**
         * Kept so that flush can send the same initialization data again.
         */
        private List<byte[]> initializationData;

        DvbSubsHelper(@NonNull List<byte[]> initializationData) {
            super(TYPE_DVB);
            this.initializationData = initializationData;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse) {
            if (isInputBufferDequeued) {
                if (parse) {
                    long timeUs = buffer.timeUs;
                    try {
                        // Same handling as the TTX helper: timeUs as offset and a copy of bytes 0
                        // to limit.
                        parseByteArray(Arrays.copyOfRange(buffer.data.array(), 0, buffer.data.limit()), timeUs);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to parse subtitle sample: " + e.getMessage(), e);
                    }
                }
                synchronized (this) {
                    isInputBufferDequeued = false;
                }
            }
        }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            // Sends the type together with the stored initialization data, as handleFormat did at
            // creation.
            setTypeAndData(type, initializationData);
        }
    }

    /**
     * CEA-608 format
     */
    private class Cea608Helper implements Helper {

        /**
         * Size of the buffer pool; with all ten queued or handed out, dequeueInputBuffer returns
         * null.
         */
        private static final int NUM_INPUT_BUFFERS = 10;
        private final LinkedList<CeaInputBuffer> availableInputBuffers = new LinkedList<>();
        /**
         * Increasing sequence number stamped on each enqueued buffer to break ties between equal
         * timestamps; flush resets it to 0.
         */
        private long queuedInputBufferCount;
        /**
         * Ordered by CeaInputBuffer.compareTo: non end-of-stream first, then by timeUs, then by
         * sequence number.
         */
        private final PriorityQueue<CeaInputBuffer> queuedInputBuffers = new PriorityQueue<>();

        Cea608Helper() {
            for (int i = 0; i < NUM_INPUT_BUFFERS; i++) {
                availableInputBuffers.add(new CeaInputBuffer());
            }
        }

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            // Synchronized because buffers are returned to this list on the parser thread while
            // dequeue may run on another thread.
            return availableInputBuffers.isEmpty() ? null : availableInputBuffers.pollFirst();
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse) {
            // A buffer not of type CeaInputBuffer is ignored and never added to the pool.
            if (buffer instanceof CeaInputBuffer) {
                CeaInputBuffer inputBuffer = (CeaInputBuffer) buffer;
                // The sequence number is taken even when the buffer is recycled rather than
                // queued.
                inputBuffer.queuedInputBufferCount = queuedInputBufferCount++;
                // Decode-only buffers and buffers with parse false go straight back to the pool
                // unparsed.
                if (parse && !buffer.isDecodeOnly()) {
                    queuedInputBuffers.add(inputBuffer);
                } else {
                    synchronized (this) {
                        availableInputBuffers.add(inputBuffer);
                    }
                }
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) {
            // Parses, in priority order, every queued buffer whose time has been reached; e.g.
            // queued times 1s, 2s, 3s and position 2.5s parse 1s then 2s and leave 3s queued.
            while (!queuedInputBuffers.isEmpty() && queuedInputBuffers.peek().timeUs <= positionUs) {
                CeaInputBuffer inputBuffer = queuedInputBuffers.poll();
                long timeUs = inputBuffer.timeUs;
                try {
                    parseByteArray(Arrays.copyOfRange(inputBuffer.data.array(), 0, inputBuffer.data.limit()), timeUs);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse subtitle sample: " + e.getMessage(), e);
                }
                // The buffer returns to the pool even if parsing threw.
                synchronized (this) {
                    availableInputBuffers.add(inputBuffer);
                }
            }
        }

        @Override
        public synchronized void flush() {
            while (!queuedInputBuffers.isEmpty()) {
                CeaInputBuffer inputBuffer = queuedInputBuffers.poll();
                availableInputBuffers.add(inputBuffer);
            }
            queuedInputBufferCount = 0;
            clearPool();
            setType(TYPE_CEA608);
        }

        @Override
        public void release() {
        }

    }

    /**
     * MP4 WebVTT box format
     */
    private class Mp4WebVttHelper implements Helper {

        /**
         * An MP4 box header is a 4-byte size followed by a 4-byte type.
         */
        private final int BOX_HEADER_SIZE = 8;
        /**
         * Four-character box codes turned into ints by Util.getIntegerCodeForString, for
         * comparison with the type values that readInt returns.
         */
        private final int TYPE_payl = Util.getIntegerCodeForString("payl");
        private final int TYPE_sttg = Util.getIntegerCodeForString("sttg");
        private final int TYPE_vttc = Util.getIntegerCodeForString("vttc");
        private final BaseSubtitleInputBuffer inputBuffer = new BaseSubtitleInputBuffer();
        private boolean isInputBufferDequeued;
        /**
         * Reusable reader that parseBoxes points at each buffer's backing array.
         */
        private final ParsableByteArray sampleData = new ParsableByteArray();

        @Nullable
        @Override
        public synchronized BaseSubtitleInputBuffer dequeueInputBuffer() {
            if (isInputBufferDequeued) {
                return null;
            }
            isInputBufferDequeued = true;
            return inputBuffer;
        }

        @Override
        public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, boolean parse) {
            // Unlike BaseHelper, this parses whatever buffer arrives without checking
            // isInputBufferDequeued, and clears the flag in every case.
            if (parse) {
                try {
                    String wvttString = parseBoxes(buffer);
                    // Null means the box data was malformed, so nothing is passed to the parser.
                    if (wvttString != null) {
                        long timeUs = buffer.subsampleOffsetUs == Long.MAX_VALUE ? buffer.timeUs
                                : buffer.subsampleOffsetUs;
                        parseString(wvttString, baseUrl, timeUs);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse subtitle sample: " + e.getMessage(), e);
                }
            }
            synchronized (this) {
                isInputBufferDequeued = false;
            }
        }

        @Override
        public void onPlayerPositionUpdated(long positionUs) {
            // nothing to do here
        }

        @Override
        public void flush() {
            clearPool();
            isInputBufferDequeued = false;
            setType(TYPE_MP4_WEBVTT);
        }

        @Nullable
        private String parseBoxes(@NonNull BaseSubtitleInputBuffer inputBuffer) {
            // Builds WebVTT text: the header, then for each vttc box a fixed timing line, any sttg
            // settings and the payl text; the sample time goes separately to parseString as the
            // offset.
            String wvttString = "WEBVTT\n\n";
            sampleData.reset(inputBuffer.data.array(), inputBuffer.data.limit());
            while (sampleData.bytesLeft() > 0) {
                // Fewer than 8 bytes cannot hold a box header, so the whole sample is dropped.
                if (sampleData.bytesLeft() < BOX_HEADER_SIZE) {
                    Log.e(TAG, "Invalid Mp4 WebVTT Top Level box header");
                    return null;
                }
                // The size includes the 8-byte header, e.g. a vttc box of size 40 holds 32 bytes
                // of child boxes.
                final int boxSize = sampleData.readInt();
                int boxType = sampleData.readInt();
                if (boxType == TYPE_vttc) {
                    int bytesRemaining = boxSize - BOX_HEADER_SIZE;
                    wvttString += "00:00:00.000 --> 00:01:00.000";
                    //parse cue_box;
                    while (bytesRemaining > 0) {
                        // Walks the child boxes of the cue; bytesRemaining counts what is left
                        // inside this vttc box.
                        if (bytesRemaining < BOX_HEADER_SIZE) {
                            Log.e(TAG, "Invalid Mp4 WebVTT vtt cue box header");
                            return null;
                        }
                        int subBoxSize = sampleData.readInt();
                        int subBoxType = sampleData.readInt();
                        bytesRemaining -= BOX_HEADER_SIZE;
                        // For example, a payl box of size 20 carries 12 bytes of UTF-8 text.
                        int payloadLength = subBoxSize - BOX_HEADER_SIZE;
                        String cueBoxData = Util.fromUtf8Bytes(sampleData.data, sampleData.getPosition(),
                                payloadLength);
                        // Skipping the payload moves the reader to the next child header, since
                        // fromUtf8Bytes reads without advancing.
                        sampleData.skipBytes(payloadLength);
                        bytesRemaining -= payloadLength;
                        // Cue settings go on the timing line after a space.
                        if (subBoxType == TYPE_sttg) {
                            wvttString += " " + cueBoxData.trim();
                        }
                        // The payload goes on a new line and the cue ends with a blank line, e.g.
                        // text "Hi" becomes "\nHi\n\n".
                        if (subBoxType == TYPE_payl) {
                            wvttString += "\n";
                            wvttString += cueBoxData.trim();
                            if (!wvttString.endsWith("\n\n")) {
                                if (!wvttString.endsWith("\n")) {
                                    wvttString += "\n";
                                }
                                wvttString += "\n";
                            }
                        }
                    }
                } else {
                    // Any other top-level box type is skipped whole.
                    sampleData.skipBytes(boxSize - BOX_HEADER_SIZE);
                }
            }
            // With no vttc box this is only the "WEBVTT\n\n" header, which is still passed to
            // parseString.
            return wvttString;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Input buffer for CEA-608 format.
     */
    private static final class CeaInputBuffer extends BaseSubtitleInputBuffer implements Comparable<CeaInputBuffer> {
        /**
         * Set by Cea608Helper.enqueueInputBuffer; keeps equal timestamps in the order they were
         * queued.
         */
        private long queuedInputBufferCount;

        @Override
        public int compareTo(@NonNull CeaInputBuffer other) {
            // End-of-stream buffers sort after every other buffer.
            if (isEndOfStream() != other.isEndOfStream()) {
                return isEndOfStream() ? 1 : -1;
            }
            // Returns the sign of the long difference rather than casting it to int, e.g. 2000
            // minus 1000 gives 1.
            long delta = timeUs - other.timeUs;
            if (delta == 0) {
                delta = queuedInputBufferCount - other.queuedInputBufferCount;
                if (delta == 0) {
                    return 0;
                }
            }
            return delta > 0 ? 1 : -1;
        }
    }

    //Mime types
    public static final String MIME_TYPE_VTT = "text/vtt";
    /**
     * Matched against the format's sample MIME type in handleFormat; text/plain selects the SRT
     * helper.
     */
    public static final String MIME_TYPE_MP4_VTT = "application/x-mp4-vtt";
    public static final String MIME_TYPE_TTML = "application/ttml+xml";
    public static final String MIME_TYPE_SRT = "text/plain";
    public static final String MIME_TYPE_CEA608 = "application/cea-608";
    public static final String MIME_TYPE_DVBSUBS = "application/dvbsubs";
    public static final String MIME_TYPE_DVBTTX = "application/dvbttx";

    /**
     * Message codes posted to parserHandler and dispatched in handleMessage.
     */
    private static final int MSG_FORMAT = 0;
    private static final int MSG_SAMPLE = 1;
    private static final int MSG_DISPOSE = 2;
    private static final int MSG_POSITION = 3;
    private static final int MSG_FLUSH = 4;

    private static final String TAG = "SubtitleParserHelper";

    /**
     * Replaced and used on the parser thread, but also read by dequeueInputBuffer on the caller's
     * thread; null before a format is handled, after dispose, or for an unknown MIME type.
     */
    @Nullable
    private Helper helper;
    private final ImagePool imagePool;
    private final Handler rendererHandler;
    private final Handler parserHandler;
    /**
     * Written on the caller's thread by enqueueInputBuffer and read by helpers on the parser
     * thread, so a parse uses the latest value set at that moment.
     */
    private String baseUrl;
    private long handle;

    static {
        // Runs once when the class is initialized, before any constructor calls createInstance.
        nativeInit();
    }

    /**
     * parserHandler runs on playbackLooper, so every posted message is handled there in posting
     * order; createInstance runs on the constructing thread.
     */
    public SubtitleParserHelper(@NonNull Looper playbackLooper, Handler rendererHandler) {
        this.rendererHandler = rendererHandler;
        this.parserHandler = new Handler(playbackLooper, this);
        this.imagePool = new ImagePool();
        createInstance();
    }

    public ImagePool imagePool() {
        return this.imagePool;
    }

    /**
     * Posted rather than run directly, so messages already queued are handled before the helper
     * and native instance are released.
     */
    public synchronized void disposeWhenReady() {
        parserHandler.obtainMessage(MSG_DISPOSE).sendToTarget();
    }

    private static native void nativeInit();

    public void flush() {
        parserHandler.obtainMessage(MSG_FLUSH).sendToTarget();
    }

    @Nullable
    public BaseSubtitleInputBuffer dequeueInputBuffer() {
        // Runs on the calling thread, not through the handler, so it returns null until a posted
        // format has been handled.
        return helper != null ? helper.dequeueInputBuffer() : null;
    }

    public void enqueueInputBuffer(@NonNull BaseSubtitleInputBuffer buffer, @NonNull String baseUrl, boolean canParse) {
        // Set at once, although the sample itself is handled later on the parser thread.
        this.baseUrl = baseUrl;
        // The canParse flag travels in arg1 as 1 or 0.
        parserHandler.obtainMessage(MSG_SAMPLE, canParse ? 1 : 0, 0, buffer).sendToTarget();
    }

    public void setFormat(SubtitleFormat format) {
        parserHandler.obtainMessage(MSG_FORMAT, format).sendToTarget();
    }

    public void updatePlayerPosition(long positionUs) {
        // The position is boxed into a Long in obj and unboxed in handleMessage.
        parserHandler.obtainMessage(MSG_POSITION, positionUs).sendToTarget();
    }

    /**
     * Runs synchronously on the calling thread: sets the native type to WebVTT and parses the
     * given text as one cue with offset 0 and an empty URL, without touching helper.
     */
    public void initializeWithWebvtt(String webvtt) throws Exception {
        setType(TYPE_WEBVTT);
        parseString("WEBVTT\n\n1\n00:00:00.000 --> 00:00:1.000\n" + webvtt + "\n", "", 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case runs on the playback looper, in the order the messages were posted.
        switch (msg.what) {
            case MSG_FORMAT:
                handleFormat((SubtitleFormat) msg.obj);
                break;
            case MSG_SAMPLE:
                handleSample((BaseSubtitleInputBuffer) msg.obj, msg.arg1 == 1);
                break;
            case MSG_DISPOSE:
                // The helper is released before the native instance, so later sample, position or
                // flush messages find it null and do nothing.
                releaseHelper();
                disposeInstance();
                break;
            case MSG_POSITION:
                handlePosition((Long) msg.obj);
                break;
            case MSG_FLUSH:
                handleFlush();
                break;
        }
        // Reports every message as handled, including unknown what values.
        return true;
    }

    private void releaseHelper() {
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }

    private void handleFormat(SubtitleFormat format) {
        // The old helper is released first, so a null format or unknown MIME type leaves no helper
        // and later samples are dropped.
        releaseHelper();
        if (format != null) {
            if (MIME_TYPE_VTT.equals(format.sampleMimeType)) {
                helper = new WebVttHelper();
                setType(TYPE_WEBVTT);
            } else if (MIME_TYPE_MP4_VTT.equals(format.sampleMimeType)) {
                helper = new Mp4WebVttHelper();
                setType(TYPE_MP4_WEBVTT);
            } else if (MIME_TYPE_TTML.equals(format.sampleMimeType)) {
                helper = new TtmlHelper();
                setType(TYPE_TTML);
            } else if (MIME_TYPE_SRT.equals(format.sampleMimeType)) {
                helper = new SrtHelper();
                setType(TYPE_SRT);
            } else if (MIME_TYPE_CEA608.equals(format.sampleMimeType)) {
                helper = new Cea608Helper();
                setType(TYPE_CEA608);
            } else if (MIME_TYPE_DVBTTX.equals(format.sampleMimeType)) {
                helper = new TtxSubsHelper(format.initializationData);
                setTypeAndData(TYPE_TTX, format.initializationData);
            } else if (MIME_TYPE_DVBSUBS.equals(format.sampleMimeType)) {
                helper = new DvbSubsHelper(format.initializationData);
                setTypeAndData(TYPE_DVB, format.initializationData);
            } else {
                Log.e(TAG, "Unknown mime type for subtitle track: " + format.sampleMimeType);
            }
        }
    }

    private void handleSample(BaseSubtitleInputBuffer buffer, boolean canParse) {
        // Samples posted before a format is handled, or after dispose, are dropped here.
        if (helper != null) {
            helper.enqueueInputBuffer(buffer, canParse);
        }
    }

    private void handlePosition(long positionUs) {
        // Only the CEA-608 helper does work on position updates.
        if (helper != null) {
            helper.onPlayerPositionUpdated(positionUs);
        }
    }

    private void handleFlush() {
        // Each helper clears the native cue pool and sets its native type again.
        if (helper != null) {
            helper.flush();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native instance when the object is finalized, as well as through MSG_DISPOSE.
        disposeInstance();
    }

    private native void createInstance();

    private native void disposeInstance();

    /**
     * Takes one of the TYPE_ constants; handleFormat and the helpers' flush methods call it.
     */
    native void setType(int type);

    /**
     * Used for the TTX and DVB types, whose decoders receive the format's initialization data.
     */
    native void setTypeAndData(int type, @NonNull List<byte[]> initializationData);

    native void parseString(String text, String url, long timeOffset) throws Exception;

    native void parseStringSubsamples(byte[] data, int[] subsamples, long offsetUs) throws Exception;

    native void parseByteArray(byte[] bytes, long timeOffset) throws Exception;

    native void addImageSubtitle(String id, float left, float top, float right, float bottom, int width,
                                 int height, long timeUs) throws Exception;

    /**
     * Called by every helper's flush before the native type is set again.
     */
    native void clearPool();

    native boolean updateRenderModel(long timeUs);

    native void render(SubtitlesRenderContext renderContext, ImagePool imagePool);

    native void setRenderFontScale(float renderFontScale);

    native void setRenderFontSize(int size, boolean enable);

    native void setRenderForegroundColor(int color, boolean enable);

    native void setRenderBackgroundColor(int color, boolean enable);

    native void setRenderEdgeColor(int color, boolean enable);

    native void setRenderEdgeThickness(int thickness, boolean enable);

    native void setRenderEdgeBlurRadius(int radius, boolean enable);

    native void setRenderWindowColor(int color, boolean enable);

    native void setRenderRegionColor(int color, boolean enable);

    native void setTextAlign(@TextAlign int textAlign);

    native void setDisplayAlign(@DisplayAlign int displayAlign);

    native void setRegionAutoSizedToFit(boolean autoSized, boolean enable);

    native void setRenderEdgeType(@EdgeType int edgeType);

    native void setRenderBottomMargin(int margin);

    native void setRenderTopMargin(int margin);

    native void setRenderLeftMargin(int margin);

    native void setRenderRightMargin(int margin);

    native void enableRenderAutoFlowText(boolean enable);

    native void enableRenderDrawOnCanvasArea(boolean enable);

    native void enableDebugRendering(boolean enable);

    native void setImageScalingMode(@ScalingMode int scalingMode);
}
