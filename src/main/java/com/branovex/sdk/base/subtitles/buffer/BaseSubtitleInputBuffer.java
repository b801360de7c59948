package com.branovex.sdk.base.subtitles.buffer;

import java.nio.ByteBuffer;

/**
 * One subtitle sample handed from the player to the parser.
 */
public class BaseSubtitleInputBuffer {

    /**
     * The sample's bytes, up to limit. It must be a heap buffer, as its backing array is read.
     */
    public ByteBuffer data;

    /**
     * The sample's presentation time.
     */
    public long timeUs;

    /**
     * The time of the sample's subsample, or {@link Long#MAX_VALUE} when not set.
     */
    public long subsampleOffsetUs = Long.MAX_VALUE;

    /**
     * The byte count of each subsample in data, or null for a single sample.
     */
    public int[] subsamples;

    /**
     * Set for a sample that is decoded but not shown.
     */
    public boolean decodeOnly;

    /**
     * Set for the last buffer of a stream.
     */
    public boolean endOfStream;

    /**
     * These are plain getters. A buffer that is handed out again keeps its last flags until a
     * caller sets them again.
     */
    public boolean isDecodeOnly() {
        return decodeOnly;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }
}
