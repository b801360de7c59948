package com.branovex.subtitles.presentation;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

/**
 * Resolves the font families that subtitles name to Android typefaces.
 */
public final class SubtitleFonts {

    private SubtitleFonts() {
    }

    /**
     * Maps the generic family names of WebVTT and TTML to the system typefaces; any other name is
     * looked up as a system font family.
     */
    public static Typeface get(@Nullable String familyName, Context context) {
        // A missing family name falls back to the default typeface.
        if (familyName == null) {
            return Typeface.DEFAULT;
        }
        // The names match case-sensitively. "Serif" skips these cases and is looked up as a family
        // name.
        switch (familyName) {
            case "default":
                return Typeface.DEFAULT;
            case "monospace":
            case "monospaceSansSerif":
            case "monospaceSerif":
                return Typeface.MONOSPACE;
            case "sansSerif":
            case "proportionalSansSerif":
                return Typeface.SANS_SERIF;
            case "serif":
            case "proportionalSerif":
                return Typeface.SERIF;
            default:
                return Typeface.create(familyName, Typeface.NORMAL);
        }
    }

    /**
     * The typeface in the given {@link Typeface} style.
     */
    public static Typeface getVariant(Typeface typeface, int style) {
        // The style takes Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC.
        return Typeface.create(typeface, style);
    }
}
