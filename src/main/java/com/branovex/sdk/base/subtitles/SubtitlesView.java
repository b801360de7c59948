package com.branovex.sdk.base.subtitles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.logutils.Log;
import com.branovex.subtitles.presentation.SubtitlesStyle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A View that is responsible for drawing subtitles.
 */
public class SubtitlesView extends View {
    /**
     * Our tag.
     */
    private static final String TAG = "SubtitlesView";

    /**
     * The helper for JNI code. Can be returned as NULL if not yet set.
     */
    private AtomicReference<SubtitleParserHelper> jniHelper;

    /**
     * A pool of images used during rendering. When it is {@code null}, nothing is rendered.
     */
    private ImagePool imagePool = null;

    /**
     * A bitmap that is used to draw subtitles on top of decoded video frame.
     */
    private Bitmap subtitlesBitmap;

    /**
     * A {@link android.graphics.Canvas} associated with {@link #subtitlesBitmap};
     *
     */
    private Canvas subtitlesCanvas;

    /**
     * The context required for subtitles engine.
     */
    private SubtitlesRenderContext subtitlesRenderContext;

    /**
     * The measured video dimensions, or {@code null} if not yet measured.
     */
    private Point videoDimensions;

    /**
     * Creates a new instance.
     * @param context the context. Can <strong>NEVER</strong> be {@code null}
     */
    public SubtitlesView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * Creates a new instance.
     * @param context  the context. Can <strong>NEVER</strong> be {@code null}
     * @param attrs    the attributes. Can be {@code null}.
     */
    public SubtitlesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Creates a new instance.
     * @param context  the context. Can <strong>NEVER</strong> be {@code null}
     * @param attrs    the attributes. Can be {@code null}.
     * @param defStyle the default style attribute.
     */
    public SubtitlesView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SubtitlesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * All constructors call this, so the view starts with an empty helper reference, a default
     * image pool and no video size.
     */
    private void init(@NonNull Context context) {
        this.jniHelper = new AtomicReference<>();
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setFocusableInTouchMode(false);
        // Views with a background color may skip onDraw otherwise; subtitles are drawn only from
        // onDraw.
        setWillNotDraw(false); //Ensure we actually draw.

        subtitlesRenderContext = new SubtitlesRenderContext(context);
        setImagePool(new ImagePool());
        videoDimensions = null;
    }

    /**
     * Sets the JNI helper. This also synchronises the subtitles style.
     * @param jniHelper the helper.
     */
    public void setJNIHelper(SubtitleParserHelper jniHelper) {
        // The bitmap is sized to the current view size before the helper is published, so onDraw
        // does not find a helper without a bitmap when the size is already known.
        this.updateSubtitlesBitmap(getWidth(), getHeight());
        this.jniHelper.set(jniHelper);
        // Reapplies the last override style to the new helper, because helper settings do not
        // carry over from a previous helper.
        onStyleChange(subtitlesRenderContext.overrideStyle);
    }

    /**
     * Sets a new image pool for rendering. Use null to skip rendering.
     * @param imagePool the new image pool.
     */
    public void setImagePool(ImagePool imagePool) {
        this.imagePool = imagePool;
    }

    @SuppressLint("WrongConstant")
    public void onStyleChange(SubtitlesStyle overrideStyle) {
        this.subtitlesRenderContext.onStyleChange(overrideStyle);


        SubtitleParserHelper jniHelper = this.jniHelper.get();

        if (jniHelper != null) {
            if (overrideStyle != null) {
                // Auto flow text is turned on only when it is not disabled and the text size
                // differs from the default, through either a non-default scale or an explicit font
                // size.
                boolean enableAutoFlowText = !overrideStyle.disableAutoFlowText &&
                        (overrideStyle.fontScale != SubtitlesStyle.DEFAULT_FONT_SCALE || overrideStyle.hasFontSize);

                jniHelper.enableRenderAutoFlowText(enableAutoFlowText);
                jniHelper.enableRenderDrawOnCanvasArea(overrideStyle.drawBeyondVideoArea);
                jniHelper.setRenderFontScale(overrideStyle.fontScale);
                jniHelper.setRenderFontSize(overrideStyle.fontSize, overrideStyle.hasFontSize);

                jniHelper.setRenderBottomMargin(overrideStyle.bottomMargin);
                jniHelper.setRenderTopMargin(overrideStyle.topMargin);
                jniHelper.setRenderLeftMargin(overrideStyle.leftMargin);
                jniHelper.setRenderRightMargin(overrideStyle.rightMargin);

                jniHelper.setRenderForegroundColor(overrideStyle.foregroundColor, overrideStyle.hasForegroundColor);
                jniHelper.setRenderBackgroundColor(overrideStyle.backgroundColor, overrideStyle.hasBackgroundColor);

                jniHelper.setRenderEdgeColor(overrideStyle.edgeColor, overrideStyle.hasEdgeColor);
                jniHelper.setRenderEdgeThickness(overrideStyle.edgeThickness, overrideStyle.hasEdgeThickness);
                jniHelper.setRenderEdgeBlurRadius(overrideStyle.edgeBlurRadius, overrideStyle.hasEdgeBlurRadius);

                jniHelper.setRenderWindowColor(overrideStyle.windowColor, overrideStyle.hasWindowColor);
                jniHelper.setRenderRegionColor(overrideStyle.regionColor, overrideStyle.hasRegionColor);

                jniHelper.setTextAlign(overrideStyle.textAlign);
                jniHelper.setDisplayAlign(overrideStyle.displayAlign);
                jniHelper.setRegionAutoSizedToFit(overrideStyle.regionAutoSizedToFit, overrideStyle.hasRegionAutoSizedToFit);
                jniHelper.setRenderEdgeType(overrideStyle.edgeType);
                jniHelper.setImageScalingMode(overrideStyle.imageScalingMode);
            } else {
                // A null style resets every helper setting to its default and marks the values as
                // not set, so a previous override does not remain.
                jniHelper.enableRenderAutoFlowText(false);
                jniHelper.enableRenderDrawOnCanvasArea(SubtitlesStyle.DEFAULT_DRAW_BEYOND_VIDEO_AREA);
                jniHelper.setRenderFontScale(SubtitlesStyle.DEFAULT_FONT_SCALE);
                jniHelper.setRenderFontSize(0, false);

                jniHelper.setRenderBottomMargin(SubtitlesStyle.DEFAULT_BOTTOM_MARGIN);
                jniHelper.setRenderTopMargin(SubtitlesStyle.DEFAULT_TOP_MARGIN);
                jniHelper.setRenderLeftMargin(SubtitlesStyle.DEFAULT_LEFT_MARGIN);
                jniHelper.setRenderRightMargin(SubtitlesStyle.DEFAULT_RIGHT_MARGIN);

                jniHelper.setRenderForegroundColor(SubtitlesStyle.DEFAULT_FOREGROUND_COLOR, false);
                jniHelper.setRenderBackgroundColor(SubtitlesStyle.DEFAULT_BACKGROUND_COLOR, false);

                jniHelper.setRenderEdgeColor(SubtitlesStyle.DEFAULT_EDGE_COLOR, false);
                jniHelper.setRenderEdgeThickness(SubtitlesStyle.DEFAULT_EDGE_THICKNESS, false);
                jniHelper.setRenderEdgeBlurRadius(SubtitlesStyle.DEFAULT_EDGE_BLUR_RADIUS, false);

                jniHelper.setRenderWindowColor(SubtitlesStyle.DEFAULT_WINDOW_COLOR, false);
                jniHelper.setRenderRegionColor(SubtitlesStyle.DEFAULT_REGION_COLOR, false);

                jniHelper.setTextAlign(SubtitleParserHelper.TEXT_ALIGN_DEFAULT);
                jniHelper.setDisplayAlign(SubtitleParserHelper.DISPLAY_ALIGN_DEFAULT);
                jniHelper.setRegionAutoSizedToFit(false, false);

                jniHelper.setRenderEdgeType(SubtitlesStyle.DEFAULT_EDGE_TYPE);
                jniHelper.setImageScalingMode(SubtitleParserHelper.IMAGE_SCALE_FILL);
            }
        }
    }

    public void setDebugRendering(boolean enabled) {
        SubtitleParserHelper helper = this.jniHelper.get();
        if (helper != null) {
            helper.enableDebugRendering(enabled);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper == null) {
            //We are not ready yet.
            return;
        }
        canvas.save();
        // Shifts right by the left padding and up by the top and bottom padding combined, so
        // subtitles sit higher when vertical padding is present.
        canvas.translate(getPaddingLeft(), -(getPaddingTop()+getPaddingBottom()));
        //The bitmap may have been recycled, so reallocate it.
        if (subtitlesBitmap == null || subtitlesBitmap.isRecycled()) {
            // A helper can be set while the view still has zero size, in which case no bitmap
            // exists yet; if the size is still zero here there is nothing to draw on.
            updateSubtitlesBitmap(getWidth(), getHeight());
            if (subtitlesBitmap == null || subtitlesBitmap.isRecycled()) {
                canvas.restore();
                return;
            }
        }
        // Clears the offscreen bitmap each frame so subtitles from the previous frame do not
        // remain.
        subtitlesCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //Feed the canvas to context.
        subtitlesRenderContext.setCanvas(subtitlesCanvas);

        // A null pool skips rendering, but the cleared bitmap is still drawn, which erases any
        // visible subtitles.
        if (imagePool != null) {
            //Feed canvas to pool.
            imagePool.setCanvas(subtitlesCanvas);

            jniHelper.render(this.subtitlesRenderContext, imagePool);
        }

        canvas.drawBitmap(subtitlesBitmap, 0.0f, 0.0f, null);
        canvas.restore();
    }

    /**
     * Invoked by the system when size of this view has changed. We recompute the video dimensions
     * and the subtitles bitmap.
     * @param w the width.
     * @param h the height.
     * @param oldw old width (ignored)
     * @param oldh old height (ignored)
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //Recalculates video dimensions for the new view size.
        updateMeasuredDimensions();
        
        //Update the canvas and cue for rendering.
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper != null) {
            this.updateSubtitlesBitmap(w, h);
        }
    }

    private void updateMeasuredDimensions() {
        if (videoDimensions == null) {
            return;
        }
        int measuredWidth = videoDimensions.x;
        int measuredHeight = videoDimensions.y;
        // Fits the video into the view while keeping its aspect ratio, but only shrinks it. For
        // example, 1920x1080 video in a 960x1080 view gives ratios 0.5 and 1.0, so the result is
        // 960x540.
        float aspectRatio = (float) measuredWidth / measuredHeight;
        float measuredWidthRatio = (float)getWidth() / measuredWidth;

        float measuredHeightRatio = (float)getHeight() / measuredHeight;

        // If the video already fits inside the view, its dimensions are passed on unchanged and
        // are not scaled up.
        if (measuredWidthRatio < 1 || measuredHeightRatio < 1) {
            if (measuredWidthRatio < measuredHeightRatio) {
                measuredWidth = getWidth();
                measuredHeight = (int)(measuredWidth / aspectRatio);
            } else {
                measuredHeight = getHeight();
                measuredWidth = (int)(measuredHeight * aspectRatio);
            }

            Log.d(TAG, "Adjusted dimensions: " + measuredWidth + "x" + measuredHeight);
        }

        subtitlesRenderContext.setMeasuredVideoDimensions(measuredWidth, measuredHeight);
    }

    /**
     * Sets the measured dimensions of the video.
     *
     * @param width  the width.
     * @param height the height.
     */
    public void setMeasuredVideoDimensions(int width, int height) {
        // Stores the raw size so it can be fitted again when the view size changes.
        this.videoDimensions = new Point(width, height);
        updateMeasuredDimensions();
    }

    private void updateSubtitlesBitmap(int w, int h) {
        // The bitmap is reallocated when the size changes or it was recycled; the old one is
        // recycled first to free its pixel memory at once.
        if (subtitlesBitmap == null || subtitlesBitmap.isRecycled() || subtitlesBitmap.getWidth() != w || subtitlesBitmap.getHeight() != h) {
            //Clean-up old if any.
            if (subtitlesBitmap != null) {
                subtitlesBitmap.recycle();
            }
            // With a zero or negative size the old bitmap stays recycled and no new one is made;
            // onDraw retries on the next frame.
            if (w > 0 && h > 0) {
                subtitlesBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                subtitlesCanvas = new Canvas(subtitlesBitmap);
            }

        }
    }


    /**
     * Parses subtitle file and sets it for rendering.
     *
     * @param mimeType    the subtitle mime-type
     * @param text        the subtitle content
     * @param basePath    the base path
     * @param startTimeUs the position offset in microseconds
     * @throws Exception if parsing fails
     */
    public void parse(String mimeType, String text, String basePath,long startTimeUs) throws Exception {
        // Each parse builds a new helper that replaces the current one, so earlier parsed
        // subtitles are dropped.
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        if (SubtitleParserHelper.MIME_TYPE_TTML.equals(mimeType)) {
            helper.setType(SubtitleParserHelper.TYPE_TTML);
            helper.parseString(text, basePath,startTimeUs);
        } else if (SubtitleParserHelper.MIME_TYPE_VTT.equals(mimeType)) {
            helper.setType(SubtitleParserHelper.TYPE_WEBVTT);
            helper.parseString(text, basePath,startTimeUs);
        } else {
            // Any MIME type other than TTML or VTT is parsed as SRT.
            helper.setType(SubtitleParserHelper.TYPE_SRT);
            helper.parseString(text, basePath,startTimeUs);
        }
        setJNIHelper(helper);
    }

    /**
     * Parses subtitle file and sets it for rendering.
     *
     * @param mimeType    the subtitle mime-type
     * @param content     the subtitle content
     * @param basePath    the base path
     * @param startTimeUs the position offset in microseconds
     * @throws Exception if parsing fails
     */
    public void parse(String mimeType, byte[] content, String basePath, long startTimeUs) throws Exception {
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        // For byte content only CEA-608 is parsed; any other type still installs an empty helper,
        // which hides current subtitles.
        if (SubtitleParserHelper.MIME_TYPE_CEA608.equals(mimeType)) {
            helper.setType(SubtitleParserHelper.TYPE_CEA608);
            helper.parseByteArray(content,startTimeUs);
        }

        setJNIHelper(helper);
    }

    /**
     * Updates the state of subtitles line for drawing. This method <strong>MUST
     * BE</strong> called to refresh the state of visible subtitles.
     *
     * @param timeUs the time.
     */
    public void update(long timeUs) {
        SubtitleParserHelper jniHelper = this.jniHelper.get();
        if (jniHelper == null) {
            return;
        } else {
            // Invalidation is requested only when the helper reports a change; postInvalidate
            // allows this to be called from any thread.
            boolean viewRefreshRequired = jniHelper.updateRenderModel(timeUs);
            if (viewRefreshRequired) {
                 postInvalidate();
            }
        }
    }
}
