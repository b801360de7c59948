/*
 * Configures a TextPaint for one subtitle text style: color, size, underline, strike-through and
 * typeface. It also carries outline, edge and shadow settings for the drawing code. getFontStyle
 * folds the bold, italic and oblique flags into an Android style int. getTypeFace applies that
 * style either to the render context's override typeface or to the font family loaded through
 * SubtitleFonts. ascent, descent and measureTextWidth read metrics back from the same paint for
 * layout.
 */
package com.branovex.sdk.base.subtitles;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import com.branovex.subtitles.presentation.SubtitleFonts;

class FontContext {

    private static final String TAG = "FontContext";

    @NonNull
    final TextPaint textPaint;
    private final SubtitlesRenderContext renderContext;
    final int outlineThicknessPx;
    final int outlineBlurRadiusPx;
    final int outlineColorARGB;
    final int edgeType;
    final TextShadow textShadow;

    public FontContext(@NonNull SubtitlesRenderContext renderContext, int colorARGB, String fontFamily, float fontSize,
                       boolean isUnderline, boolean isLineThrough, boolean isOverline,
                       boolean isBold, boolean isItalic, boolean isOblique,
                       int outlineThicknessPx, int outlineBlurRadiusPx, int outlineColorARGB, int edgeType,
                       TextShadow textShadow) {
        this.renderContext = renderContext;

        this.outlineThicknessPx = outlineThicknessPx;
        this.outlineBlurRadiusPx = outlineBlurRadiusPx;
        this.outlineColorARGB = outlineColorARGB;
        this.edgeType = edgeType;
        this.textShadow = textShadow;
        // LINEAR_TEXT_FLAG lets glyph metrics scale smoothly with text size, and ANTI_ALIAS_FLAG
        // smooths glyph edges.
        textPaint = new TextPaint(TextPaint.LINEAR_TEXT_FLAG | TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setUnderlineText(isUnderline);
        textPaint.setStrikeThruText(isLineThrough);
        
        // getTypeFace reads renderContext, so that field must be assigned first, as it is above.
        Typeface typeface = getTypeFace(fontFamily, isBold, isItalic, isOblique);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(colorARGB);
        // With LEFT alignment, the x passed to drawing is the fragment's left edge, so
        // measureTextWidth gives where the next fragment starts.
        textPaint.setTextAlign(Paint.Align.LEFT);

    }

    float ascent() {
        // Paint.ascent() is negative because it lies above the baseline; negating it gives a
        // positive distance, so ascent() + descent() is the line height.
        return -textPaint.ascent();
    }

    float descent() {
        return textPaint.descent();
    }

    float measureTextWidth(String text) {
        // A null or empty fragment has width 0 without asking the paint.
        if (text == null || text.isEmpty()) {
            return 0.0f;
        }
        return textPaint.measureText(text);
    }

    private Typeface getTypeFace(String fontFamilyName, boolean isBold, boolean isItalic, boolean isOblique) {
        int androidFontStyle = getFontStyle(isBold, isItalic, isOblique);
        // An override typeface wins, and fontFamilyName is then ignored; the bold and italic style
        // still applies in both branches.
        if (renderContext.overrideStyle != null && renderContext.overrideStyle.hasTypeface) {
            return SubtitleFonts.getVariant(renderContext.overrideStyle.typeface, androidFontStyle);
        }
        Typeface normalVariant = SubtitleFonts.get(fontFamilyName, renderContext.context);
        return SubtitleFonts.getVariant(normalVariant, androidFontStyle);
    }

    private static int getFontStyle(boolean isBold, boolean isItalic, boolean isOblique) {

        // The Typeface constants are NORMAL 0, BOLD 1, ITALIC 2 and BOLD_ITALIC 3, so sums stay
        // valid styles; for example, bold plus italic gives 1 + 2 = 3, which is BOLD_ITALIC.
        int androidFontStyle = Typeface.NORMAL;

        if (isBold) {
            androidFontStyle += Typeface.BOLD;
        }

        if (isItalic) {
            androidFontStyle += Typeface.ITALIC;
        } else if (isOblique) {
            androidFontStyle += Typeface.ITALIC;
        }

        return androidFontStyle;
    }
}
