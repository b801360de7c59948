package com.branovex.sdk.base.subtitles.utilities;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The format of a subtitle track, as the player reports it to the parser.
 */
public class SubtitleFormat {

    /**
     * The MIME type of the track's samples, for example {@code text/vtt}.
     */
    @Nullable
    public final String sampleMimeType;

    /**
     * Format-specific data the parser needs before the first sample, for example the
     * teletext or DVB configuration.
     */
    public final List<byte[]> initializationData;

    /**
     * The list is kept as given, not copied. The tests pass null for a type that needs no
     * initialization data.
     */
    public SubtitleFormat(@Nullable String sampleMimeType, List<byte[]> initializationData) {
        this.sampleMimeType = sampleMimeType;
        this.initializationData = initializationData;
    }
}
