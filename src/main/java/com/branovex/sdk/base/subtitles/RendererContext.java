package com.branovex.sdk.base.subtitles;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Drawing surface used by the subtitle layout. Coordinates are in pixels, and save, restore,
 * translate, scale and clipRect act like Canvas state.
 */
interface RendererContext {

    int getCanvasWidth();

    int getCanvasHeight();

    int getVideoWidth();

    int getVideoHeight();

    void save();

    void restore();

    void translate(int dx, int dy);

    void scale(float sx, float sy);

    void clipRect(int left, int top, int right, int bottom);

    /**
     * baselineY is the text baseline, not the top; null text is allowed.
     */
    void drawTextFragment(float startX, float baselineY, @Nullable String text, @NonNull FontContext fontContext);

    void drawLine(int startX, int startY, int endX, int endY, int colorARGB, float alpha);

    /**
     * alpha is a 0 to 1 fraction that replaces the color's own alpha; hasBackgroundColor selects a
     * filled rectangle rather than an outline.
     */
    void drawRect(int left, int top, int right, int bottom, int colorARGB, float alpha, boolean hasBackgroundColor);

    void eraseRect(int left, int top, int right, int bottom);

}
