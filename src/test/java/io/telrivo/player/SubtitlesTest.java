/*
 * Drives player view 1 through ViewHarness to check that sidecar files added with addSubtitles
 * show their cues at the right seek times and that setSubtitleStyle reaches the caption TextView.
 * It also calls a wrapped WebvttParser, DvbSubtitleDecoder and SubtitleFontCache directly on
 * hand-built input. The view tests that play open a zero-filled clip, pause, add sidecars, then
 * seek and read the caption through shownAt, which relies on caption finding the SubtitleView
 * inside the platform view. The bitmap tests build their bytes with displaySet and segment and
 * read the result through decode.
 */
package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.ui.SubtitleView;

import app.subtitle.ass.AssFont;
import app.subtitle.ass.SourceCache;
import app.subtitle.ass.SubtitleFontCache;

import dvb.subtitle.DvbSubtitleDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Subtitles: sidecar files through addSubtitles, the caption style, and bitmap subtitle decoding. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /**
     * Runs after every test, failed ones included, so views a test left open stop before the next
     * test builds a new activity.
     */
    @After
    public void disposeViews() {
        ViewHarness.disposeAll();
    }

    /**
     * Two cues, 2.0–4.0 s with an italic tag and 5.0–6.5 s; the seeks below probe before, inside,
     * between and after them.
     */
    private static final String SRT = "1\n00:00:02,000 --> 00:00:04,000\nHello <i>there</i>\n\n"
            + "2\n00:00:05,000 --> 00:00:06,500\nSecond line\n";
    /**
     * A NOTE block and a cue identifier come before the only cue, 2.5–4.0 s with a cue setting, so
     * the parser has to skip both to reach the text.
     */
    private static final String VTT = "WEBVTT\n\nNOTE made for the test\n\n"
            + "intro\n00:02.500 --> 00:04.000 align:start\n\u4f60\u597d\uff0c\u4e16\u754c\n";

    /** The shown caption text of view 1's SubtitleView. */
    private static TextView caption(ViewHarness h) {
        // View 1 is the one ViewHarness creates; its root holds the SubtitleView among other
        // children.
        ViewGroup root = (ViewGroup) h.activity.getFlutterEngine().getPlatformViewsController()
                .getPlatformViewById(1).getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SubtitleView) {
                // The SubtitleView's first child is taken as the caption TextView; every text,
                // colour and size check reads from it.
                return (TextView) ((SubtitleView) root.getChildAt(i)).getChildAt(0);
            }
        }
        // Reached only when no child of the root is a SubtitleView.
        throw new AssertionError("no SubtitleView");
    }

    private static String shownAt(ViewHarness h, double seconds) throws InterruptedException {
        // Seeking and then settling 200 ms lets the cue active at that position reach the view
        // before it is read.
        h.view("seek", Map.of("time", seconds));
        ViewHarness.settle(200);
        TextView caption = caption(h);
        // A hidden caption counts as no cue, so gaps between cues read as an empty string whatever
        // text the view still holds.
        return caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : "";
    }

    @Test
    public void sidecarSrtAndUtf16VttShowTheirCuesAtTheirTimes() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("subs");
        h.view("open", Map.of("url", clip.getPath()));
        ViewHarness.settle(600);
        // Paused, the position stays where each seek puts it while shownAt reads the caption.
        h.view("pause", null);
        File srt = File.createTempFile("subs", ".srt");
        Files.write(srt.toPath(), SRT.getBytes(StandardCharsets.UTF_8));
        // UTF-16 little endian with its byte-order mark.
        File vtt = File.createTempFile("subs", ".vtt");
        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        utf16.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        // UTF_16LE writes no mark of its own, so the two bytes above are the file's only
        // byte-order mark.
        utf16.write(VTT.getBytes(StandardCharsets.UTF_16LE));
        Files.write(vtt.toPath(), utf16.toByteArray());
        // The srt entry carries only a label and the vtt entry only a language, so both forms of
        // sidecar entry are exercised.
        h.view("addSubtitles", Map.of("subtitles", List.of(Map.of("url", srt.getPath(), "label", "English"),
                Map.of("url", vtt.getPath(), "language", "zh"))));
        ViewHarness.settle(300);

        // The first sidecar track is selected: the srt's cues, at their times.
        assertEquals("", shownAt(h, 1.0));
        // The <i> tag does not appear in the shown text.
        assertEquals("Hello there", shownAt(h, 3.0));
        assertEquals("", shownAt(h, 4.5));
        assertEquals("Second line", shownAt(h, 5.2));
        // 6.6 s is just past the second cue's 6.5 s end.
        assertEquals("", shownAt(h, 6.6));

        // The vtt is the second text track; its text was UTF-16.
        h.view("selectSubtitleTrack", Map.of("id", "1:0"));
        ViewHarness.settle(200);
        // 2.2 s is before the vtt cue's 2.5 s start but inside the srt's first cue, so an empty
        // result shows the srt is no longer in effect.
        assertEquals("", shownAt(h, 2.2));
        assertEquals("\u4f60\u597d\uff0c\u4e16\u754c", shownAt(h, 3.0));

        // Subtitles off clears what is shown.
        h.view("selectSubtitleTrack", Map.of("id", "__off__"));
        ViewHarness.settle(200);
        assertEquals("", shownAt(h, 3.2));
        h.view("dispose", null);
    }

    @Test
    public void assSidecarWithoutLibassShowsPlainTextCues() throws Exception {
        // fribidi and telrivo_ass are not to be had: the load fails for good and SSA goes to the plain parser.
        assertFalse(io.telrivo.player.ass.LibassNative.instance.ensureLoaded());
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("ass").getPath()));
        ViewHarness.settle(600);
        h.view("pause", null);
        File ass = File.createTempFile("subs", ".ass");
        // One Dialogue line from 1.5 s to 3.0 s whose text has \b override blocks and a \N break;
        // the expected text below has the braces dropped and \N turned into a newline.
        Files.write(ass.toPath(), ("[Script Info]\nScriptType: v4.00+\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\b1}Bold, then{\\b0}\\Nnext line\n")
                .getBytes(StandardCharsets.UTF_8));
        h.view("addSubtitles", Map.of("subtitles", List.of(Map.of("url", ass.getPath()))));
        ViewHarness.settle(300);
        // 1.4 s is just before the dialogue's 1.5 s start.
        assertEquals("", shownAt(h, 1.4));
        assertEquals("Bold, then\nnext line", shownAt(h, 2.0));
        h.view("dispose", null);
    }

    @Test
    public void subtitleStyleIsAppliedAndLeftOutColoursReturnToDefaults() throws Exception {
        ViewHarness h = new ViewHarness();
        // Every colour is set here: yellow text, half-alpha black background and opaque blue
        // outline.
        h.view("setSubtitleStyle", Map.of("colorArgb", 0xFFFFFF00, "backgroundArgb", 0x80000000, "fontSize", 30.0,
                "bold", true, "outlineArgb", 0xFF0000FF));
        TextView caption = caption(h);
        assertEquals(0xFFFFFF00, caption.getCurrentTextColor());
        assertEquals(0x80000000, ((ColorDrawable) caption.getBackground()).getColor());
        assertEquals(Typeface.DEFAULT_BOLD, caption.getTypeface());
        // The outline colour is read back as the TextView's shadow colour.
        assertEquals(0xFF0000FF, caption.getShadowColor());
        // The size is given in sp, so the expected pixel size comes from the display metrics
        // rather than the raw 30.
        float px30 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f,
                caption.getContext().getResources().getDisplayMetrics());
        assertEquals(px30, caption.getTextSize(), 0.01f);

        // A call without colours brings back white on black with no outline; the size stays.
        h.view("setSubtitleStyle", Map.of("bold", false));
        assertEquals(0xFFFFFFFF, caption.getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) caption.getBackground()).getColor());
        // A shadow colour of 0 is fully transparent, so no outline shows.
        assertEquals(0, caption.getShadowColor());
        assertEquals(px30, caption.getTextSize(), 0.01f);
    }

    @Test
    public void gb18030SubtitleBytesAreConvertedBeforeParsingAndTheLastCueIsCleared() {
        String vtt = "WEBVTT\n\n00:01.000 --> 00:02.000\n\u4eca\u5929\u5929\u6c14\u5f88\u597d\uff0c\u6211\u4eec\u53bb"
                + "\u516c\u56ed\u6563\u6b65\u5427\u3002\n\n00:03.000 --> 00:04.500\n\u4f60\u597d\uff0c\u4e16\u754c\n";
        // The text is encoded as GB18030, not UTF-8, so the wrapper has to convert the bytes
        // before WebvttParser reads them.
        byte[] gb = vtt.getBytes(java.nio.charset.Charset.forName("GB18030"));
        List<CuesWithTiming> out = new ArrayList<>();
        new BomStrippingWrapper(new androidx.media3.extractor.text.webvtt.WebvttParser(), true, true)
                .parse(gb, 0, gb.length, SubtitleParser.OutputOptions.allCues(), out::add);
        // Three outputs: the two cues and a trailing empty one.
        assertEquals(3, out.size());
        assertEquals("\u4eca\u5929\u5929\u6c14\u5f88\u597d\uff0c\u6211\u4eec\u53bb\u516c\u56ed\u6563\u6b65\u5427\u3002",
                out.get(0).cues.get(0).text.toString());
        // Times are in microseconds: 00:01.000 is 1_000_000.
        assertEquals(1_000_000L, out.get(0).startTimeUs);
        assertEquals("\u4f60\u597d\uff0c\u4e16\u754c", out.get(1).cues.get(0).text.toString());
        // An empty cue at the last cue's end clears it.
        assertEquals(4_500_000L, out.get(2).startTimeUs);
        assertTrue(out.get(2).cues.isEmpty());
    }

    /**
     * Writes one segment: the type byte, the body length as two big-endian bytes, then the body; a
     * 12-byte body gets the header type, 0x00, 0x0C. ByteArrayOutputStream.write keeps only the
     * low 8 bits of each int, so body values must be 0–255 and the length at most 65535.
     */
    private static void segment(ByteArrayOutputStream out, int type, int... body) {
        out.write(type);
        out.write(body.length >> 8);
        out.write(body.length & 0xFF);
        for (int b : body) {
            out.write(b);
        }
    }

    /**
     * One display set of a bitmap subtitle stream: a 100x50 page with a 4x2 object at (10, 20), drawn
     * with palette 0: entry 1 grey (Y 128, no chroma, opaque), entry 2 white at half alpha.
     */
    private static byte[] displaySet(int firstRowRunLength, int... colourZero) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Presentation: page 100x50, frame rate, composition 1, epoch start, palette 0, one object.
        segment(out, 0x16, 0, 100, 0, 50, 0x10, 0, 1, 0x80, 0, 0, 1,
                0, 1, 0, 0, 0, 10, 0, 20);
        // Window 0 covering the page.
        segment(out, 0x17, 1, 0, 0, 0, 0, 0, 0, 100, 0, 50);
        // Palette 0: id, version, then entries (id, Y, Cr, Cb, alpha).
        int[] palette = {0, 0, 1, 128, 128, 128, 255, 2, 255, 128, 128, 128};
        // Appending colourZero after the two fixed entries adds a palette entry 0; with no
        // arguments the palette is left as it is.
        int[] withZero = java.util.Arrays.copyOf(palette, palette.length + colourZero.length);
        System.arraycopy(colourZero, 0, withZero, palette.length, colourZero.length);
        segment(out, 0x14, withZero);
        // Object 1, first and last fragment: row 0 a run of colour 1, row 1 two pixels of colour 2
        // then a run of colour 0 (transparent) to the row's end.
        int[] rle = {0, 0x80 | firstRowRunLength, 1, 0, 0, 2, 2, 0, 2, 0, 0};
        // firstRowRunLength sits in the low bits of the second run byte, so displaySet(4) fills
        // all four pixels of row 0 and displaySet(3) leaves its last pixel unset.
        int[] object = new int[11 + rle.length];
        // Head: object id 1, version 0, the 0xC0 fragment flags, a three-byte length of rle.length
        // + 4 = 15, then width 4 and height 2 as two-byte values, which gives the 4x2 object.
        int[] head = {0, 1, 0, 0xC0, 0, 0, rle.length + 4, 0, 4, 0, 2};
        System.arraycopy(head, 0, object, 0, head.length);
        System.arraycopy(rle, 0, object, head.length, rle.length);
        segment(out, 0x15, object);
        segment(out, 0x80);
        return out.toByteArray();
    }

    private static List<CuesWithTiming> decode(byte[] data) {
        List<CuesWithTiming> out = new ArrayList<>();
        // Each output the decoder emits is collected in order through out::add.
        new DvbSubtitleDecoder().parse(data, 0, data.length, SubtitleParser.OutputOptions.allCues(), out::add);
        return out;
    }

    @Test
    public void bitmapSubtitlePacketDecodesToItsBitmap() {
        List<CuesWithTiming> sets = decode(displaySet(4));
        assertEquals(1, sets.size());
        assertEquals(1, sets.get(0).cues.size());
        Cue cue = sets.get(0).cues.get(0);
        Bitmap bitmap = cue.bitmap;
        assertNotNull(bitmap);
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        for (int x = 0; x < 4; x++) {
            // Entry 1 has Y 128, neutral chroma 128 and alpha 255, which gives 0xFF808080.
            assertEquals(0xFF808080, bitmap.getPixel(x, 0));
        }
        // Entry 2 has Y 255 and alpha 128, which gives 0x80FFFFFF.
        assertEquals(0x80FFFFFF, bitmap.getPixel(0, 1));
        assertEquals(0x80FFFFFF, bitmap.getPixel(1, 1));
        // With no entry 0 in this palette, the colour-0 run comes out fully transparent.
        assertEquals(0, bitmap.getPixel(2, 1));
        assertEquals(0, bitmap.getPixel(3, 1));
        // Placed at (10, 20) on the 100x50 page, as fractions of it.
        assertEquals(0.1f, cue.position, 1e-6f);
        assertEquals(0.4f, cue.line, 1e-6f);
        assertEquals(0.04f, cue.size, 1e-6f);
    }

    @Test
    public void shortRowWithOpaqueColourZeroLeavesTheGapTransparent() {
        // Palette entry 0 opaque dark grey (Y 16). Row 0 is one pixel short: its missing pixel stays
        // transparent, while row 1's run of colour 0 is drawn in that grey.
        Bitmap bitmap = decode(displaySet(3, 0, 16, 128, 128, 255)).get(0).cues.get(0).bitmap;
        // Pixels 0 to 2 of row 0 come from the three-pixel run.
        assertEquals(0xFF808080, bitmap.getPixel(2, 0));
        assertEquals(0, bitmap.getPixel(3, 0));
        assertEquals(0x80FFFFFF, bitmap.getPixel(0, 1));
        // Entry 0 with Y 16 and full alpha gives 0xFF101010 for the colour-0 run.
        assertEquals(0xFF101010, bitmap.getPixel(3, 1));
    }

    @Test
    public void invalidatingOneFontSourceDropsItAndKeepsTheOthers() {
        // The lookup passed in returns null for any uri; both sources are put straight into the
        // cache's map.
        SubtitleFontCache cache = new SubtitleFontCache(uri -> null);
        for (String uri : List.of("file:///a.mkv", "file:///b.mkv")) {
            SourceCache source = new SourceCache();
            source.fonts.add(new AssFont("Font", new byte[] {1, 2}));
            cache.sources.put(uri, source);
        }
        cache.invalidate("file:///a.mkv", false);
        // After invalidation the first part of a's chunks is empty, while b still yields its one
        // font.
        assertEquals(0, ((List<?>) cache.getChunksFrom(0, "file:///a.mkv").getFirst()).size());
        assertEquals(1, ((List<?>) cache.getChunksFrom(0, "file:///b.mkv").getFirst()).size());
    }
}
