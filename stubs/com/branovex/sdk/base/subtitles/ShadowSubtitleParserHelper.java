/*
 * Stand-in for the native subtitle engine, which can't be had here. A Robolectric shadow of
 * SubtitleParserHelper's native methods, wired by robolectric.properties. It is not the engine: it
 * reads WebVTT, SRT, TTML (text and images) and basic CEA-608 into plain cues and lays them out
 * simply; teletext and DVB are kept undecoded, and auto flow text and region auto-size are kept
 * without being acted on.
 */
package com.branovex.sdk.base.subtitles;

import android.graphics.Color;
import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(SubtitleParserHelper.class)
public class ShadowSubtitleParserHelper {

    private static final String URN_SUBSAMPLE = "urn:mpeg:14496-30:subs:";
    private static final Pattern STYLE_TAG = Pattern.compile("<(/?)([a-zA-Z]*)[^>]*>");
    private static final int DEBUG_COLOR = Color.RED;

    /** One run of text in one style. */
    private static final class Fragment {
        final String text;
        final boolean bold, italic, underline;

        Fragment(String text, boolean bold, boolean italic, boolean underline) {
            this.text = text;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }
    }

    /**
     * A cue: lines of text fragments, or an image: the ImagePool method that stores it, its key
     * (id or URL) and its data (base64 text or bytes; none for a URL).
     */
    private static final class Cue {
        final long startUs;
        long endUs;
        final List<List<Fragment>> lines = new ArrayList<>();
        String fontFamily;
        String imageStore;
        String imageKey;
        Object imageData;

        Cue(long startUs, long endUs) {
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    /** A line laid out: its fragments, their FontContexts, its left edge and size. */
    private static final class Line {
        final List<Fragment> fragments;
        final List<FontContext> fonts = new ArrayList<>();
        float x, width, ascent, descent;

        Line(List<Fragment> fragments) {
            this.fragments = fragments;
        }
    }

    @RealObject
    private SubtitleParserHelper realHelper;

    private int type = SubtitleParserHelper.TYPE_UNKNOWN;
    private final List<Cue> cues = new ArrayList<>();
    private List<Cue> activeCues = Collections.emptyList();
    /** Teletext and DVB: what the Java code handed in, kept undecoded. */
    List<byte[]> initializationData;
    byte[] lastBytes;

    private float fontScale = 1f;
    private int fontSize;
    private boolean hasFontSize;
    private int foregroundColor;
    private boolean hasForegroundColor;
    private int backgroundColor;
    private boolean hasBackgroundColor;
    private int edgeColor;
    private boolean hasEdgeColor;
    private int edgeThickness;
    private boolean hasEdgeThickness;
    private int edgeBlurRadius;
    private boolean hasEdgeBlurRadius;
    private int windowColor;
    private boolean hasWindowColor;
    private int regionColor;
    private boolean hasRegionColor;
    private int textAlign;
    private int displayAlign;
    private boolean regionAutoSizedToFit;
    private boolean hasRegionAutoSizedToFit;
    private int edgeType;
    private int bottomMargin, topMargin, leftMargin, rightMargin;
    private boolean autoFlowText;
    private boolean drawOnCanvasArea;
    private boolean debugRendering;
    private int imageScalingMode;

    @Implementation
    protected static void nativeInit() {
    }

    @Implementation
    protected void createInstance() {
    }

    @Implementation
    protected synchronized void disposeInstance() {
        dropCues();
    }

    @Implementation
    protected synchronized void setType(int type) {
        this.type = type;
        dropCues();
    }

    @Implementation
    protected synchronized void setTypeAndData(int type, List<byte[]> initializationData) {
        setType(type);
        this.initializationData = initializationData;
    }

    @Implementation
    protected synchronized void clearPool() {
        dropCues();
        realHelper.imagePool().clear();
    }

    private void dropCues() {
        cues.clear();
        activeCues = Collections.emptyList();
    }

    @Implementation
    protected synchronized void parseString(String text, String url, long offsetUs) throws Exception {
        parse(text, url, Collections.emptyList(), offsetUs);
    }

    @Implementation
    protected synchronized void parseStringSubsamples(byte[] data, int[] subsamples, long offsetUs)
            throws Exception {
        List<byte[]> images = new ArrayList<>();
        int position = subsamples[0];
        for (int i = 1; i < subsamples.length; i++) {
            images.add(Arrays.copyOfRange(data, position, position + subsamples[i]));
            position += subsamples[i];
        }
        parse(new String(data, 0, subsamples[0], StandardCharsets.UTF_8), "", images, offsetUs);
    }

    private void parse(String text, String url, List<byte[]> images, long offsetUs) throws Exception {
        switch (type) {
            case SubtitleParserHelper.TYPE_WEBVTT:
            case SubtitleParserHelper.TYPE_MP4_WEBVTT:
                if (!text.startsWith("WEBVTT")) {
                    throw new Exception("Not a WebVTT document: no WEBVTT header");
                }
                List<Cue> sampleCues = parseBlocks(text, offsetUs);
                if (type == SubtitleParserHelper.TYPE_MP4_WEBVTT) {
                    endCuesAt(offsetUs);
                }
                cues.addAll(sampleCues);
                break;
            case SubtitleParserHelper.TYPE_SRT:
                cues.addAll(parseBlocks(text, offsetUs));
                break;
            case SubtitleParserHelper.TYPE_TTML:
                parseTtml(text, url, images, offsetUs);
                break;
            default:
                break;
        }
    }

    /** Ends every cue still showing at timeUs there. */
    private void endCuesAt(long timeUs) {
        for (Cue cue : cues) {
            if (cue.endUs > timeUs) {
                cue.endUs = Math.max(cue.startUs, timeUs);
            }
        }
    }

    /** WebVTT and SRT: blocks split by blank lines, each cue's timing line holding "-->". */
    private static List<Cue> parseBlocks(String text, long offsetUs) {
        List<Cue> result = new ArrayList<>();
        for (String block : text.replace("\r\n", "\n").split("\n[ \t]*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                int arrow = lines[i].indexOf("-->");
                if (arrow < 0) {
                    continue;
                }
                String end = lines[i].substring(arrow + 3).trim().split("\\s+")[0];
                Cue cue = new Cue(offsetUs + parseClock(lines[i].substring(0, arrow).trim()),
                        offsetUs + parseClock(end));
                for (int j = i + 1; j < lines.length; j++) {
                    addLine(cue, parseTags(lines[j]));
                }
                result.add(cue);
                break;
            }
        }
        return result;
    }

    /** [hh:]mm:ss followed by "." or "," and milliseconds; each field is read as a number. */
    private static long parseClock(String time) {
        String[] parts = time.split("[.,]");
        long seconds = 0;
        for (String field : parts[0].split(":")) {
            seconds = seconds * 60 + Long.parseLong(field.trim());
        }
        long millis = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
        return (seconds * 1000 + millis) * 1000;
    }

    /** Splits a cue line at its b, i and u tags into styled fragments; other tags are dropped. */
    private static List<Fragment> parseTags(String line) {
        List<Fragment> fragments = new ArrayList<>();
        boolean bold = false, italic = false, underline = false;
        Matcher matcher = STYLE_TAG.matcher(line);
        int position = 0;
        while (true) {
            boolean found = matcher.find();
            String text = line.substring(position, found ? matcher.start() : line.length());
            if (!text.isEmpty()) {
                fragments.add(new Fragment(decodeEntities(text), bold, italic, underline));
            }
            if (!found) {
                return fragments;
            }
            boolean open = matcher.group(1).isEmpty();
            switch (matcher.group(2)) {
                case "b": bold = open; break;
                case "i": italic = open; break;
                case "u": underline = open; break;
                default: break;
            }
            position = matcher.end();
        }
    }

    private static String decodeEntities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void addLine(Cue cue, List<Fragment> fragments) {
        if (!fragments.isEmpty()) {
            cue.lines.add(fragments);
        }
    }

    private void parseTtml(String text, String url, List<byte[]> images, long offsetUs) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        parseTtmlElement(document, document.getDocumentElement(), null, url, images, offsetUs);
    }

    private void parseTtmlElement(Document document, Element element, String fontFamily, String url,
                                  List<byte[]> images, long offsetUs) {
        String family = attribute(element, "fontFamily");
        if (family != null) {
            fontFamily = family;
        }
        String name = element.getLocalName();
        String begin = attribute(element, "begin");
        String end = attribute(element, "end");
        String image = attribute(element, "backgroundImage");
        boolean timed = begin != null && end != null;
        if (timed && image != null && ("div".equals(name) || "p".equals(name))) {
            Cue cue = new Cue(offsetUs + parseTtmlTime(begin), offsetUs + parseTtmlTime(end));
            if (image.startsWith("#")) {
                cue.imageStore = "storeImageFromBase64Data";
                cue.imageKey = image.substring(1);
                cue.imageData = findImageText(document, cue.imageKey);
            } else if (image.startsWith(URN_SUBSAMPLE)) {
                cue.imageStore = "storeImageFromBinaryData";
                cue.imageKey = image;
                cue.imageData = images.get(Integer.parseInt(image.substring(URN_SUBSAMPLE.length())) - 1);
            } else {
                cue.imageStore = "storeImageFromURI";
                cue.imageKey = resolve(url, image);
            }
            cues.add(cue);
            return;
        }
        if (timed && "p".equals(name)) {
            Cue cue = new Cue(offsetUs + parseTtmlTime(begin), offsetUs + parseTtmlTime(end));
            cue.fontFamily = fontFamily;
            StringBuilder line = new StringBuilder();
            collectText(element, cue, line);
            addLine(cue, ttmlLine(line));
            cues.add(cue);
            return;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                parseTtmlElement(document, (Element) children.item(i), fontFamily, url, images, offsetUs);
            }
        }
    }

    /** The text of a p: br breaks the line, other elements give their text. */
    private static void collectText(Node node, Cue cue, StringBuilder line) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                line.append(child.getNodeValue());
            } else if ("br".equals(child.getLocalName())) {
                addLine(cue, ttmlLine(line));
                line.setLength(0);
            } else if (child instanceof Element) {
                collectText(child, cue, line);
            }
        }
    }

    private static List<Fragment> ttmlLine(StringBuilder line) {
        String text = line.toString().replaceAll("\\s+", " ").trim();
        return text.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(new Fragment(text, false, false, false));
    }

    /** Clock time hh:mm:ss[.fff], or a number of seconds ("s") or milliseconds ("ms"). */
    private static long parseTtmlTime(String time) {
        time = time.trim();
        if (time.endsWith("ms")) {
            return Math.round(Double.parseDouble(time.substring(0, time.length() - 2)) * 1000);
        }
        if (time.endsWith("s")) {
            return Math.round(Double.parseDouble(time.substring(0, time.length() - 1)) * 1000000);
        }
        double seconds = 0;
        for (String field : time.split(":")) {
            seconds = seconds * 60 + Double.parseDouble(field);
        }
        return Math.round(seconds * 1000000);
    }

    /** An attribute by its local name, in whatever namespace the document puts it. */
    private static String attribute(Element element, String localName) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            if (localName.equals(name)) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    private static String findImageText(Document document, String id) {
        NodeList images = document.getElementsByTagNameNS("*", "image");
        for (int i = 0; i < images.getLength(); i++) {
            if (id.equals(attribute((Element) images.item(i), "id"))) {
                return images.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    private static String resolve(String base, String reference) {
        try {
            return new URL(new URL(base), reference).toString();
        } catch (MalformedURLException e) {
            return reference;
        }
    }

    @Implementation
    protected synchronized void parseByteArray(byte[] bytes, long offsetUs) {
        if (type == SubtitleParserHelper.TYPE_CEA608) {
            parseCea608(bytes, offsetUs);
        } else if (type == SubtitleParserHelper.TYPE_TTX || type == SubtitleParserHelper.TYPE_DVB) {
            lastBytes = bytes;
        }
    }

    /**
     * Byte pairs without parity: 0x10-0x1F opens a control code, erase displayed memory (0x14 or
     * 0x1C, then 0x2C) ends the caption on screen and any other ends the line; 0x20-0x7E are
     * characters.
     */
    private void parseCea608(byte[] bytes, long offsetUs) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            int first = bytes[i] & 0x7F;
            int second = bytes[i + 1] & 0x7F;
            if (first >= 0x10 && first <= 0x1F) {
                if ((first == 0x14 || first == 0x1C) && second == 0x2C) {
                    endCuesAt(offsetUs);
                    lines.clear();
                } else if (line.length() > 0) {
                    lines.add(line.toString());
                }
                line.setLength(0);
                continue;
            }
            for (int c : new int[] {first, second}) {
                if (c >= 0x20 && c <= 0x7E) {
                    line.append((char) c);
                }
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        if (!lines.isEmpty()) {
            endCuesAt(offsetUs);
            Cue cue = new Cue(offsetUs, Long.MAX_VALUE);
            for (String text : lines) {
                addLine(cue, Collections.singletonList(new Fragment(text, false, false, false)));
            }
            cues.add(cue);
        }
    }

    @Implementation
    protected synchronized boolean updateRenderModel(long timeUs) {
        List<Cue> active = new ArrayList<>();
        for (Cue cue : cues) {
            if (cue.startUs <= timeUs && timeUs < cue.endUs) {
                active.add(cue);
            }
        }
        boolean changed = !active.equals(activeCues);
        activeCues = active;
        return changed;
    }

    @Implementation
    protected synchronized void render(SubtitlesRenderContext renderContext, ImagePool imagePool) {
        if (activeCues.isEmpty()) {
            return;
        }
        int videoWidth = renderContext.getVideoWidth();
        int videoHeight = renderContext.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = renderContext.getCanvasWidth();
            videoHeight = renderContext.getCanvasHeight();
        }
        renderContext.save();
        renderContext.translate((renderContext.getCanvasWidth() - videoWidth) / 2,
                (renderContext.getCanvasHeight() - videoHeight) / 2);
        if (!drawOnCanvasArea) {
            renderContext.clipRect(0, 0, videoWidth, videoHeight);
        }
        float fontSizePx = (hasFontSize ? fontSize : videoHeight / 15f) * fontScale;
        int left = leftMargin;
        int right = videoWidth - rightMargin;
        List<List<Line>> blocks = new ArrayList<>();
        float totalHeight = 0;
        for (Cue cue : activeCues) {
            if (cue.imageStore != null) {
                renderImage(renderContext, imagePool, cue, videoWidth, videoHeight);
            } else {
                List<Line> block = layout(renderContext, cue, fontSizePx, left, right);
                blocks.add(block);
                totalHeight += height(block);
            }
        }
        float top;
        if (displayAlign == SubtitleParserHelper.DISPLAY_ALIGN_BEFORE) {
            top = topMargin;
        } else if (displayAlign == SubtitleParserHelper.DISPLAY_ALIGN_CENTER) {
            top = (topMargin + videoHeight - bottomMargin - totalHeight) / 2;
        } else {
            top = videoHeight - bottomMargin - totalHeight;
        }
        for (List<Line> block : blocks) {
            top = renderBlock(renderContext, block, left, right, top);
        }
        renderContext.restore();
    }

    /** Measures each line of a text cue, with a FontContext for each fragment. */
    private List<Line> layout(SubtitlesRenderContext renderContext, Cue cue, float fontSizePx, int left, int right) {
        List<Line> block = new ArrayList<>();
        for (List<Fragment> fragments : cue.lines) {
            Line line = new Line(fragments);
            for (Fragment fragment : fragments) {
                FontContext font = new FontContext(renderContext,
                        hasForegroundColor ? foregroundColor : Color.WHITE, cue.fontFamily, fontSizePx,
                        fragment.underline, false, false, fragment.bold, fragment.italic, false,
                        hasEdgeThickness ? edgeThickness : TextRenderer.UNIFORM_OUTLINE_THICKNESS_PX,
                        hasEdgeBlurRadius ? edgeBlurRadius : 0,
                        hasEdgeColor ? edgeColor : TextRenderer.UNIFORM_OUTLINE_COLOR,
                        edgeType, new TextShadow());
                line.fonts.add(font);
                line.width += font.measureTextWidth(fragment.text);
                line.ascent = Math.max(line.ascent, font.ascent());
                line.descent = Math.max(line.descent, font.descent());
            }
            if (textAlign == SubtitleParserHelper.TEXT_ALIGN_LEFT || textAlign == SubtitleParserHelper.TEXT_ALIGN_START) {
                line.x = left;
            } else if (textAlign == SubtitleParserHelper.TEXT_ALIGN_RIGHT || textAlign == SubtitleParserHelper.TEXT_ALIGN_END) {
                line.x = right - line.width;
            } else {
                line.x = (left + right - line.width) / 2;
            }
            block.add(line);
        }
        return block;
    }

    private static float height(List<Line> block) {
        float height = 0;
        for (Line line : block) {
            height += line.ascent + line.descent;
        }
        return height;
    }

    /** Draws one text cue's backgrounds and lines from top down; returns the y below it. */
    private float renderBlock(SubtitlesRenderContext renderContext, List<Line> block, int left, int right, float top) {
        float bottom = top + height(block);
        float blockLeft = right;
        float blockRight = left;
        for (Line line : block) {
            blockLeft = Math.min(blockLeft, line.x);
            blockRight = Math.max(blockRight, line.x + line.width);
        }
        if (hasRegionColor) {
            renderContext.drawRect(left, (int) top, right, (int) Math.ceil(bottom), regionColor, 1f, true);
        }
        if (hasWindowColor) {
            renderContext.drawRect((int) blockLeft, (int) top, (int) Math.ceil(blockRight), (int) Math.ceil(bottom),
                    windowColor, 1f, true);
        }
        float y = top;
        for (Line line : block) {
            float lineBottom = y + line.ascent + line.descent;
            if (hasBackgroundColor) {
                renderContext.drawRect((int) line.x, (int) y, (int) Math.ceil(line.x + line.width),
                        (int) Math.ceil(lineBottom), backgroundColor, 1f, true);
            }
            float baseline = y + line.ascent;
            float x = line.x;
            for (int i = 0; i < line.fragments.size(); i++) {
                String text = line.fragments.get(i).text;
                renderContext.drawTextFragment(x, baseline, text, line.fonts.get(i));
                x += line.fonts.get(i).measureTextWidth(text);
            }
            if (debugRendering) {
                renderContext.drawRect((int) line.x, (int) y, (int) Math.ceil(x), (int) Math.ceil(lineBottom),
                        DEBUG_COLOR, 1f, false);
                renderContext.drawLine((int) line.x, (int) baseline, (int) Math.ceil(x), (int) baseline,
                        DEBUG_COLOR, 1f);
            }
            y = lineBottom;
        }
        return y;
    }

    /** Stores the cue's image in the pool, then draws it scaled by the image scaling mode. */
    private void renderImage(SubtitlesRenderContext renderContext, ImagePool imagePool, Cue cue,
                             int videoWidth, int videoHeight) {
        boolean fromUri = "storeImageFromURI".equals(cue.imageStore);
        Point size = (Point) (fromUri ? callPool(imagePool, cue.imageStore, cue.imageKey)
                : callPool(imagePool, cue.imageStore, cue.imageKey, cue.imageData));
        if (size == null) {
            return;
        }
        int left = 0;
        int top = 0;
        int right = videoWidth;
        int bottom = videoHeight;
        if (imageScalingMode == SubtitleParserHelper.IMAGE_SCALE_WIDTH_BOTTOM) {
            top = videoHeight - videoWidth * size.y / size.x;
        } else if (imageScalingMode == SubtitleParserHelper.IMAGE_SCALE_WIDTH_TOP) {
            bottom = videoWidth * size.y / size.x;
        } else if (imageScalingMode == SubtitleParserHelper.IMAGE_SCALE_FIT) {
            float scale = Math.min((float) videoWidth / size.x, (float) videoHeight / size.y);
            left = Math.round((videoWidth - size.x * scale) / 2);
            top = Math.round((videoHeight - size.y * scale) / 2);
            right = videoWidth - left;
            bottom = videoHeight - top;
        }
        callPool(imagePool, fromUri ? "drawImageFromURI" : "drawImageFromId", cue.imageKey, left, top, right, bottom);
        if (debugRendering) {
            renderContext.drawRect(left, top, right, bottom, DEBUG_COLOR, 1f, false);
        }
    }

    /** Calls one of ImagePool's private methods, as the engine does through JNI. */
    static Object callPool(ImagePool imagePool, String name, Object... args) {
        for (Method method : ImagePool.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(imagePool, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("ImagePool has no " + name);
    }

    @Implementation
    protected synchronized void setRenderFontScale(float renderFontScale) {
        fontScale = renderFontScale;
    }

    @Implementation
    protected synchronized void setRenderFontSize(int size, boolean enable) {
        fontSize = size;
        hasFontSize = enable;
    }

    @Implementation
    protected synchronized void setRenderForegroundColor(int color, boolean enable) {
        foregroundColor = color;
        hasForegroundColor = enable;
    }

    @Implementation
    protected synchronized void setRenderBackgroundColor(int color, boolean enable) {
        backgroundColor = color;
        hasBackgroundColor = enable;
    }

    @Implementation
    protected synchronized void setRenderEdgeColor(int color, boolean enable) {
        edgeColor = color;
        hasEdgeColor = enable;
    }

    @Implementation
    protected synchronized void setRenderEdgeThickness(int thickness, boolean enable) {
        edgeThickness = thickness;
        hasEdgeThickness = enable;
    }

    @Implementation
    protected synchronized void setRenderEdgeBlurRadius(int radius, boolean enable) {
        edgeBlurRadius = radius;
        hasEdgeBlurRadius = enable;
    }

    @Implementation
    protected synchronized void setRenderWindowColor(int color, boolean enable) {
        windowColor = color;
        hasWindowColor = enable;
    }

    @Implementation
    protected synchronized void setRenderRegionColor(int color, boolean enable) {
        regionColor = color;
        hasRegionColor = enable;
    }

    @Implementation
    protected synchronized void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    @Implementation
    protected synchronized void setDisplayAlign(int displayAlign) {
        this.displayAlign = displayAlign;
    }

    @Implementation
    protected synchronized void setRegionAutoSizedToFit(boolean autoSized, boolean enable) {
        regionAutoSizedToFit = autoSized;
        hasRegionAutoSizedToFit = enable;
    }

    @Implementation
    protected synchronized void setRenderEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    @Implementation
    protected synchronized void setRenderBottomMargin(int margin) {
        bottomMargin = margin;
    }

    @Implementation
    protected synchronized void setRenderTopMargin(int margin) {
        topMargin = margin;
    }

    @Implementation
    protected synchronized void setRenderLeftMargin(int margin) {
        leftMargin = margin;
    }

    @Implementation
    protected synchronized void setRenderRightMargin(int margin) {
        rightMargin = margin;
    }

    @Implementation
    protected synchronized void enableRenderAutoFlowText(boolean enable) {
        autoFlowText = enable;
    }

    @Implementation
    protected synchronized void enableRenderDrawOnCanvasArea(boolean enable) {
        drawOnCanvasArea = enable;
    }

    @Implementation
    protected synchronized void enableDebugRendering(boolean enable) {
        debugRendering = enable;
    }

    @Implementation
    protected synchronized void setImageScalingMode(int scalingMode) {
        imageScalingMode = scalingMode;
    }
}
