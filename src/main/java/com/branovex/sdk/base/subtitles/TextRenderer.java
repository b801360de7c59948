package com.branovex.sdk.base.subtitles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.subtitles.presentation.SubtitlesStyle;

/**
 * A class that is used for rendering text fragments with settings, size and position already defined.
 *
 */
class TextRenderer {
    /**
     * Default color value of uniform text outline.
     */
    static final int UNIFORM_OUTLINE_COLOR = Color.BLACK;

    /**
     * Default thickness of text outline.
     */
    static final int UNIFORM_OUTLINE_THICKNESS_PX = 1;

    private final float x, y;
    @Nullable
    private final String text;
    @NonNull
    private final FontContext fontContext;
    @NonNull
    private final Canvas canvas;
    @Nullable
    private final SubtitlesStyle overrideStyle;
    /**
     * This value is canvas pixels per video pixel and is used to snap outline widths to whole
     * device pixels.
     */
    private final float videoToDeviceScaleX;

    /**
     * Creates new renderer for provided text.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param text the text to render. The text can be {@code null}. It will be skipped in such case.
     * @param fontContext the font context. Can't be {@code null}.
     * @param canvas the canvas to paint on. Can't be {@code null}
     * @param overrideStyle the optional override style.
     * @param videoToDeviceScaleX the horizontal scale from video pixels to device pixels.
     */
    TextRenderer(float x, float y, @Nullable String text, @NonNull FontContext fontContext, @NonNull Canvas canvas, @Nullable SubtitlesStyle overrideStyle, float videoToDeviceScaleX) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.fontContext = fontContext;
        this.canvas = canvas;
        this.overrideStyle = overrideStyle;
        this.videoToDeviceScaleX = videoToDeviceScaleX;
    }

    /**
     * Draws text on canvas.
     */
    void drawText() {
        // Empty or null text skips edges, shadow and the fill together.
        if (text == null || text.isEmpty())
            return;
        // Order matters: edge and shadow are drawn first so the fill text drawn last ends up on
        // top.
        drawTextFragmentEdge(fontContext.edgeType, fontContext.outlineColorARGB);
        drawTextShadow();
        canvas.drawText(text, x, y, fontContext.textPaint);
    }

    /**
     * Draws outline around text.
     * @param edgeType the edge type.
     * @param edgeColor the edge color as ARGB int.
     */
    private void drawTextFragmentEdge(int edgeType, int edgeColor) {
        assert text != null;

        //Clone paint to change settings
        TextPaint paint = new TextPaint(fontContext.textPaint);
        switch (edgeType) {
            case SubtitleParserHelper.EDGE_TYPE_OUTLINE: {
                //Outline
                drawTextOutline(edgeColor, fontContext.outlineThicknessPx, fontContext.outlineBlurRadiusPx);
                break;
            }
            case SubtitleParserHelper.EDGE_TYPE_DROP_SHADOW: {
                //Drop shadow
                paint.setShadowLayer(5, 3, 3, edgeColor);
                canvas.drawText(text, x, y, paint);
                break;
            }
            case SubtitleParserHelper.EDGE_TYPE_RAISED: {
                //Raised
                paint.setColor(darkenColor(edgeColor, 3));
                // Two darker copies below the text, 2px at 3 shades and 1px at 2 shades, give a
                // raised look; the depressed style uses one copy 2px above.
                canvas.drawText(text, x, y + 2, paint);
                paint.setColor(darkenColor(edgeColor, 2));
                canvas.drawText(text, x, y + 1, paint);
                break;
            }
            case SubtitleParserHelper.EDGE_TYPE_DEPRESSED: {
                //Depressed
                paint.setColor(darkenColor(edgeColor, 3));
                canvas.drawText(text, x, y - 2, paint);
                break;
            }
            default: {
                //No edge is drawn
                break;
            }
        }
    }

    /**
     * Draws outline around text.
     */
    private void drawTextOutline(int colorARGB, int thicknessPx, int blurRadiusPx) {
        if (colorARGB == Color.TRANSPARENT || thicknessPx == 0 || text == null || text.isEmpty()) {
            return;
        }
        float thickness = thicknessPx;

        //Make sure the line width is at least 1 device pixel. This also ensures a device-pixel-aligned edge.
        if (this.videoToDeviceScaleX != 0) {
            // Rounds the width up to whole device pixels and converts back to video units. For
            // example, 1px at scale 1.5 gives ceil(1.5)=2, so 2/1.5 ≈ 1.33.
            thickness = (float)(Math.ceil(thicknessPx * videoToDeviceScaleX) / videoToDeviceScaleX);
        }

        //Double the width, since the stroke is centered on the original text edge.
        thickness *= 2;

        //Color is changed, so clone paint.
        TextPaint paint = new TextPaint(fontContext.textPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        paint.setColor(colorARGB);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws shadow behind text
     */
    private void drawTextShadow() {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextShadow shadow = fontContext.textShadow;
        if (!shadow.isEnabled()) {
            return;
        }

        //Paint is changed, so clone paint.
        TextPaint paint = new TextPaint(fontContext.textPaint);
        paint.setShadowLayer(
                shadow.getBlurRadiusPx(),
                shadow.getHorizontalOffsetPx(),
                shadow.getVerticalOffsetPx(),
                shadow.getColorARGB()
        );
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Creates a darker shade of provided color. It reduces each channel so result is at
     * least darker by provided number of shades.
     * @param baseColorARGB base color as ARGB int
     * @param shades number of shades to darken
     * @return darkened color
     */
    static int darkenColor(int baseColorARGB, int shades) {
        // Each shade removes 16 from red, green and blue, clamped at 0, and alpha stays as it is;
        // for example 3 shades turn 0x80 into 0x50.
        int offset = 16 * shades;
        int alpha = Color.alpha(baseColorARGB);
        return Color.argb(alpha,
                Math.max(0, Color.red(baseColorARGB) - offset),
                Math.max(0, Color.green(baseColorARGB) - offset),
                Math.max(0, Color.blue(baseColorARGB) - offset)
        );
    }
}
