package com.branovex.subtitles.presentation;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * A style that overrides how subtitles are drawn. A value with a {@code has…} flag is applied
 * only when its flag is set; the others are always applied.
 */
public class SubtitlesStyle {

    public static final float DEFAULT_FONT_SCALE = 1f;
    public static final boolean DEFAULT_DRAW_BEYOND_VIDEO_AREA = false;
    public static final int DEFAULT_BOTTOM_MARGIN = 0;
    public static final int DEFAULT_TOP_MARGIN = 0;
    public static final int DEFAULT_LEFT_MARGIN = 0;
    public static final int DEFAULT_RIGHT_MARGIN = 0;
    public static final int DEFAULT_FOREGROUND_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    /**
     * Black, 1 pixel thick: the renderer's uniform outline.
     */
    public static final int DEFAULT_EDGE_COLOR = Color.BLACK;
    public static final int DEFAULT_EDGE_THICKNESS = 1;
    public static final int DEFAULT_EDGE_BLUR_RADIUS = 0;
    public static final int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_REGION_COLOR = Color.TRANSPARENT;
    /**
     * No edge.
     */
    public static final int DEFAULT_EDGE_TYPE = 0;

    /**
     * Auto flow text is used for a non-default text size unless this is set.
     */
    public boolean disableAutoFlowText;
    public boolean drawBeyondVideoArea = DEFAULT_DRAW_BEYOND_VIDEO_AREA;
    /**
     * fontScale has no has… flag, so it is always applied. The default of 1 leaves sizes as they
     * are.
     */
    public float fontScale = DEFAULT_FONT_SCALE;
    public int fontSize;
    public boolean hasFontSize;

    /**
     * The margins have no flags, so their default of 0 is always applied.
     */
    public int bottomMargin = DEFAULT_BOTTOM_MARGIN;
    public int topMargin = DEFAULT_TOP_MARGIN;
    public int leftMargin = DEFAULT_LEFT_MARGIN;
    public int rightMargin = DEFAULT_RIGHT_MARGIN;

    public int foregroundColor = DEFAULT_FOREGROUND_COLOR;
    public boolean hasForegroundColor;
    public int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    public boolean hasBackgroundColor;

    /**
     * edgeType has no flag, so it is always applied. The default of 0 means no edge.
     */
    public int edgeType = DEFAULT_EDGE_TYPE;
    public int edgeColor = DEFAULT_EDGE_COLOR;
    public boolean hasEdgeColor;
    public int edgeThickness = DEFAULT_EDGE_THICKNESS;
    public boolean hasEdgeThickness;
    public int edgeBlurRadius = DEFAULT_EDGE_BLUR_RADIUS;
    public boolean hasEdgeBlurRadius;

    public int windowColor = DEFAULT_WINDOW_COLOR;
    public boolean hasWindowColor;
    public int regionColor = DEFAULT_REGION_COLOR;
    public boolean hasRegionColor;

    /**
     * These alignment and scaling values have no flags and default to 0, so they are always
     * applied as well.
     */
    public int textAlign;
    public int displayAlign;
    public boolean regionAutoSizedToFit;
    public boolean hasRegionAutoSizedToFit;
    public int imageScalingMode;

    /**
     * The default is null. It takes effect only once hasTypeface is set too.
     */
    public Typeface typeface;
    public boolean hasTypeface;
}
