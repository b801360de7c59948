package com.branovex.sdk.base.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.subtitles.presentation.SubtitlesStyle;

/**
 * A class that provides drawing information.
 */
class SubtitlesRenderContext implements RendererContext {
    /**
     * The context that owns this instance.
     */
    @NonNull
    final Context context;
    /**
     * The canvas we are currently rendering to.
     */
    @Nullable
    private Canvas subtitlesCanvas;
    /**
     * A style that we will use to overriding in the rendering of subtitles.
     */
    @Nullable
    SubtitlesStyle overrideStyle;
    /**
     * The Paint used for line drawing operations.
     */
    @NonNull
    private final Paint linePaint;
    /**
     * The Paint used for rectangle drawing operations.
     */
    @NonNull
    private final Paint rectPaint;

    /**
     * The video dimensions. By default it's {@code 0x0}
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Creates a new instance.
     * @param context the context that owns this instance.
     *
     */
    SubtitlesRenderContext(@NonNull Context context) {
        // The Paint objects are created once and reused for every line and rectangle, so each draw
        // call must set color, alpha and style again before drawing.
        this.context = context;
        linePaint = new Paint();
        // Lines are always stroked; only the rectangle paint switches between fill and stroke per
        // call.
        linePaint.setStyle(Paint.Style.STROKE);
        rectPaint = new Paint();
    }

    /**
     * Sets the canvas we are currently rendering to.
     * @param canvas the canvas we are currently rendering to.
     */
    void setCanvas(@NonNull Canvas canvas) {
        this.subtitlesCanvas = canvas;
    }

    /**
     * Sets the new override style.
     * @param overrideStyle the new override style.
     */
    void onStyleChange(SubtitlesStyle overrideStyle) {
        this.overrideStyle = overrideStyle;
    }

    /**
     * Sets the measured video dimensions.
     * This is called by the {@code SubtitlesView} when it measures video dimensions.
     * @param videoWidth the actual video's width.
     * @param videoHeight the actual video's height.
     */
    void setMeasuredVideoDimensions(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }


    @Override
    public int getCanvasWidth() {
        // Returns 0 until a canvas has been set, so callers can query sizes before the first draw
        // without a null check.
        return this.subtitlesCanvas != null ? this.subtitlesCanvas.getWidth() : 0;
    }

    @Override
    public int getCanvasHeight() {
        return this.subtitlesCanvas != null ? this.subtitlesCanvas.getHeight() : 0;
    }

    @Override
    public int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public void save() {
        // Every drawing operation is a no-op until setCanvas has been called; the view sets the
        // canvas at the start of each draw.
        if (subtitlesCanvas == null) {
            return;
        }
        this.subtitlesCanvas.save();
    }

    @Override
    public void restore() {
        if (subtitlesCanvas == null) {
            return;
        }
        this.subtitlesCanvas.restore();
    }

    @Override
    public void translate(int dx, int dy) {
        if (subtitlesCanvas == null) {
            return;
        }
        this.subtitlesCanvas.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        if (subtitlesCanvas == null) {
            return;
        }
        this.subtitlesCanvas.scale(sx, sy);
    }

    @Override
    public void clipRect(int left, int top, int right, int bottom) {
        if (subtitlesCanvas == null) {
            return;
        }
        this.subtitlesCanvas.clipRect(left, top, right, bottom);
    }

    @Override
    public void drawTextFragment(float basePointTargetCanvasCoordsX, float basePointTargetCanvasCoordsY,
                                 @Nullable String text, @NonNull FontContext fontContext) {
        if (subtitlesCanvas == null) {
            return;
        }
        // The scale passed on is canvas width over video width, so a 1920-wide canvas showing
        // 960-wide video gives 2.0; with no measured video width it falls back to 1 to avoid
        // dividing by zero.
        TextRenderer textRenderer = new TextRenderer(basePointTargetCanvasCoordsX, basePointTargetCanvasCoordsY,
                text, fontContext, subtitlesCanvas, overrideStyle,
                this.videoWidth == 0 ? 1f : (float)this.getCanvasWidth()/this.videoWidth);
        textRenderer.drawText();
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2, int colorARGBNonPremultiplied, float alpha) {
        // Fully transparent colors and non-positive alpha draw nothing, so the paint is left
        // untouched.
        if (subtitlesCanvas == null || colorARGBNonPremultiplied == Color.TRANSPARENT || alpha <= 0.0f) {
            return;
        }
        linePaint.setColor(colorARGBNonPremultiplied);
        // The alpha argument is a 0 to 1 fraction that replaces the color's own alpha; for example
        // 0.5 becomes Math.round(127.5) = 128.
        linePaint.setAlpha(Math.round(alpha * 255));
        subtitlesCanvas.drawLine(x1, y1, x2, y2, linePaint);
    }

    /**
     * This duplicates drawRect and has the same early return for a missing canvas, a transparent
     * color or non-positive alpha.
     */
    private void drawRectImpl(int left, int top, int right, int bottom, int colorARGBNonPremultiplied, float alpha, boolean fill) {
        if (subtitlesCanvas == null || colorARGBNonPremultiplied == Color.TRANSPARENT || alpha <= 0.0f) {
            return;
        }
        rectPaint.setColor(colorARGBNonPremultiplied);
        rectPaint.setStyle(fill? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(alpha*255));
        subtitlesCanvas.drawRect(left, top, right, bottom, rectPaint);
    }

    @Override
    public void drawRect(int left, int top, int right, int bottom, int colorARGBNonPremultiplied, float alpha, boolean fill) {
        if (subtitlesCanvas == null || colorARGBNonPremultiplied == Color.TRANSPARENT || alpha <= 0.0f) {
            return;
        }
        rectPaint.setColor(colorARGBNonPremultiplied);
        rectPaint.setStyle(fill? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(alpha*255));
        subtitlesCanvas.drawRect(left, top, right, bottom, rectPaint);
    }

    @Override
    public void eraseRect(int left, int top, int right, int bottom) {
        if (subtitlesCanvas == null) {
            return;
        }

        Rect destRect = new Rect(left, top, right, bottom);

        //Clear only the pixels inside the rectangle.
        subtitlesCanvas.save();
        // Clipping before the CLEAR draw limits erasing to the rectangle; without it drawColor
        // would clear the whole canvas, and restore removes the clip again.
        subtitlesCanvas.clipRect(destRect);
        subtitlesCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        subtitlesCanvas.restore();
    }
}
