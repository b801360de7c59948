package com.branovex.sdk.base.subtitles;

/**
 * Structured container of text edge shadow parameters. Shadow may be disabled.
 */
public class TextShadow {
    private final boolean enabled;
    private final int horizontalOffsetPx;
    private final int verticalOffsetPx;
    private final int blurRadiusPx;
    private final int colorARGB;

    /**
     * Constructs empty, disabled shadow definition
     */
    public TextShadow() {
        // All fields are zero, and the color is zero as well, which is fully transparent.
        this(false, 0, 0, 0, 0);
    }

    /**
     * Constructs new shadow definition
     * @param enabled is it enabled
     * @param horizontalOffsetPx horizontal offset from glyph in pixels. Positive value moves shadow to right.
     * @param verticalOffsetPx vertical offset from glyph in pixels. Positive value moves shadow to bottom.
     * @param blurRadiusPx distance for blur expansion
     * @param colorARGB color as ARGB
     */
    public TextShadow(boolean enabled,
                      int horizontalOffsetPx,
                      int verticalOffsetPx,
                      int blurRadiusPx,
                      int colorARGB)  {
        this.enabled = enabled;
        this.horizontalOffsetPx = horizontalOffsetPx;
        this.verticalOffsetPx = verticalOffsetPx;
        this.blurRadiusPx = blurRadiusPx;
        this.colorARGB = colorARGB;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHorizontalOffsetPx() {
        return horizontalOffsetPx;
    }

    public int getVerticalOffsetPx() {
        return verticalOffsetPx;
    }

    public int getBlurRadiusPx() {
        return blurRadiusPx;
    }

    public int getColorARGB() {
        return colorARGB;
    }
}
