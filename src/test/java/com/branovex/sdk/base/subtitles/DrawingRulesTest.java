/*
 * Draws into a 200x100 bitmap through a canvas that records each drawText call, so tests can check
 * both the pixels and the order, colour, paint style and shadow of every text pass. The tests
 * cover five things: how TextRenderer draws each edge type, the typeface styles FontContext picks,
 * how an override typeface from SubtitlesStyle applies, how SubtitlesRenderContext skips work it
 * cannot show, and how ImageEntry equality works. JUnit makes a new instance for each test, so the
 * override style set on renderContext in one test does not reach the others.
 */
package com.branovex.sdk.base.subtitles;

import static com.branovex.sdk.base.subtitles.Pixels.bounds;
import static com.branovex.sdk.base.subtitles.Pixels.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import com.branovex.subtitles.presentation.SubtitlesStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that drawing rests on: text edges, fonts, the render context and image equality. */
@RunWith(RobolectricTestRunner.class)
public class DrawingRulesTest {

    private final SubtitlesRenderContext renderContext = new SubtitlesRenderContext(RuntimeEnvironment.getApplication());
    private final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

    /** Records each drawText call as "y colour style strokeWidth shadowColour". */
    private final List<String> drawn = new ArrayList<>();
    /**
     * The call is recorded first and then passed on to super, so the text still reaches the
     * bitmap.
     */
    private final Canvas canvas = new Canvas(bitmap) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // The shadow layer colour reads 0 when no shadow is set, so the last field tells which
            // passes carry a shadow.
            drawn.add(y + " " + Integer.toHexString(paint.getColor()) + " " + paint.getStyle() + " "
                    + paint.getStrokeWidth() + " " + Integer.toHexString(paint.getShadowLayerColor()));
            super.drawText(text, x, y, paint);
        }
    };

    /**
     * Foreground is white and the edge colour is green, which is why outline and shadow passes
     * show ff00ff00. The family is null, so the default font is used.
     */
    private FontContext font(int edgeType, TextShadow shadow) {
        return new FontContext(renderContext, Color.WHITE, null, 40, false, false, false, false, false, false,
                1, 0, Color.GREEN, edgeType, shadow);
    }

    /**
     * The baseline is y = 50, so the y values in the expected strings are offsets from 50. The
     * last argument is the scale that edge widths are rounded against.
     */
    private List<String> drawText(String text, int edgeType, TextShadow shadow, float scale) {
        drawn.clear();
        new TextRenderer(10, 50, text, font(edgeType, shadow), canvas, null, scale).drawText();
        return drawn;
    }

    @Test
    public void eachEdgeTypeDrawsItsOwnWay() {
        TextShadow none = new TextShadow();
        // With no edge there is a single fill pass. An outline draws a green stroke 2.0 wide
        // before the fill. A drop shadow keeps the white fill but sets the shadow layer to the
        // edge colour.
        assertEquals(List.of("50.0 ffffffff FILL 0.0 0"), drawText("Edge", SubtitleParserHelper.EDGE_TYPE_NONE, none, 1));
        assertEquals("50.0 ff00ff00 STROKE 2.0 0",
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_OUTLINE, none, 1).get(0));
        assertEquals("50.0 ffffffff FILL 0.0 ff00ff00",
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_DROP_SHADOW, none, 1).get(0));
        // Raised draws two darkened copies below the baseline, the darker at +2, before the white
        // fill. Depressed draws one copy at -2 and then the fill.
        assertEquals(List.of("52.0 ff00cf00 FILL 0.0 0", "51.0 ff00df00 FILL 0.0 0", "50.0 ffffffff FILL 0.0 0"),
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_RAISED, none, 1));
        assertEquals(List.of("48.0 ff00cf00 FILL 0.0 0", "50.0 ffffffff FILL 0.0 0"),
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_DEPRESSED, none, 1));

        // Outline widths round up to whole device pixels: 1px at scale 1.5 is 2 device pixels.
        assertEquals("50.0 ff00ff00 STROKE " + 2 * 2 / 1.5f + " 0",
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_OUTLINE, none, 1.5f).get(0));

        // An explicit shadow applies even with no edge: the blue shadow colour appears on the
        // single fill pass.
        assertEquals("50.0 ffffffff FILL 0.0 ff0000ff",
                drawText("Edge", SubtitleParserHelper.EDGE_TYPE_NONE, new TextShadow(true, 2, 2, 1, Color.BLUE), 1).get(0));

        // Empty and null text with an outline edge add nothing to the recorded calls.
        drawText("", SubtitleParserHelper.EDGE_TYPE_OUTLINE, none, 1);
        drawText(null, SubtitleParserHelper.EDGE_TYPE_OUTLINE, none, 1);
        assertTrue(drawn.isEmpty());
        // Worked number: a factor of 2 lowers each colour channel by 0x20, floored at 0, and keeps
        // alpha. So 10,20,30 becomes 00,00,10 with alpha still 0x80.
        assertEquals(Color.argb(0x80, 0, 0, 0x10), TextRenderer.darkenColor(Color.argb(0x80, 0x10, 0x20, 0x30), 2));
    }

    /**
     * The three booleans after the unnamed ones are bold, italic and oblique. The result is the
     * style of the typeface FontContext built.
     */
    private int style(boolean bold, boolean italic, boolean oblique) {
        return new FontContext(renderContext, Color.WHITE, "serif", 40, false, false, false, bold, italic, oblique,
                1, 0, Color.BLACK, 0, new TextShadow()).textPaint.getTypeface().getStyle();
    }

    @Test
    public void fontStylesAndTheOverrideTypeface() {
        assertEquals(Typeface.NORMAL, style(false, false, false));
        assertEquals(Typeface.BOLD, style(true, false, false));
        // Oblique alone yields ITALIC, the same as italic would.
        assertEquals(Typeface.ITALIC, style(false, false, true));
        assertEquals(Typeface.BOLD_ITALIC, style(true, true, true));

        // Widths of iiii and WWWW differ by more than a pixel in the default font. Under the
        // monospace override they match within 0.01.
        FontContext serif = font(0, new TextShadow());
        assertNotEquals(serif.measureTextWidth("iiii"), serif.measureTextWidth("WWWW"), 1f);
        SubtitlesStyle override = new SubtitlesStyle();
        override.typeface = Typeface.MONOSPACE;
        override.hasTypeface = true;
        renderContext.onStyleChange(override);
        FontContext monospace = font(0, new TextShadow());
        assertEquals(monospace.measureTextWidth("iiii"), monospace.measureTextWidth("WWWW"), 0.01f);
    }

    @Test
    public void renderContextDrawsOnlyWhatIsVisible() {
        // Before setCanvas no canvas is set. These calls must return without throwing, and the
        // test fails if any of them throws.
        renderContext.save();
        renderContext.clipRect(0, 0, 10, 10);
        renderContext.drawRect(0, 0, 10, 10, Color.RED, 1f, true);
        renderContext.drawTextFragment(0, 0, "text", font(0, new TextShadow()));
        renderContext.eraseRect(0, 0, 10, 10);
        renderContext.restore();

        renderContext.setCanvas(canvas);
        // A transparent colour, or an opacity of 0, draws nothing, so the bitmap stays empty.
        renderContext.drawRect(0, 0, 200, 100, Color.TRANSPARENT, 1f, true);
        renderContext.drawRect(0, 0, 200, 100, Color.RED, 0f, true);
        renderContext.drawLine(0, 50, 200, 50, Color.RED, 0f);
        assertNull(bounds(bitmap));

        // The colour's own alpha of 0x10 is not kept. Opacity 0.5 alone sets alpha 0x80 on the
        // blue.
        renderContext.drawRect(0, 0, 200, 100, 0x100000FF, 0.5f, true);
        assertEquals(0x800000FF, bitmap.getPixel(100, 50));
        // The four numbers are left, top, right and bottom. Pixel (15,15) is cleared, while
        // (25,15) and (5,5) lie outside 10..20 and keep the blue.
        renderContext.eraseRect(10, 10, 20, 20);
        assertEquals(0, bitmap.getPixel(15, 15));
        assertEquals(0x800000FF, bitmap.getPixel(25, 15));
        assertEquals(0x800000FF, bitmap.getPixel(5, 5));
    }

    @Test
    public void imageEntriesCompareByTheirSource() {
        byte[] red = png(Color.RED);
        String base64 = Base64.encodeToString(red, Base64.DEFAULT);
        ImageEntry decodedBase64 = new ImageEntry(base64);
        decodedBase64.getBitmap();
        ImageEntry decodedBytes = new ImageEntry(red);
        decodedBytes.getBitmap();
        assertEquals(decodedBase64, new ImageEntry(base64));
        assertEquals(decodedBytes, new ImageEntry(red.clone()));
        assertEquals(new ImageEntry(base64), new ImageEntry(red));
        assertEquals(decodedBase64, decodedBytes);
        assertNotEquals(new ImageEntry(png(Color.BLUE)), new ImageEntry(base64));
    }
}
