/* Stand-in for Media3 TextRenderer (called members only). The stand-in engine has no sample streams:
 * the stream it is given is a sidecar subtitle file (a MediaItem subtitle configuration), read whole
 * and parsed by the parser DefaultSubtitleParserFactory makes for its MIME type. On each render the
 * cues whose time span holds the position go to the output, when they differ from the last ones. */
package androidx.media3.exoplayer.text;

import android.net.Uri;
import android.os.Looper;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TextRenderer {
    private final TextOutput output;
    private final DefaultSubtitleParserFactory parserFactory = new DefaultSubtitleParserFactory();
    private MediaItem.SubtitleConfiguration stream;
    private List<CuesWithTiming> parsed = Collections.emptyList();
    private List<Cue> shown = Collections.emptyList();

    public TextRenderer(TextOutput output, Looper outputLooper) {
        this.output = output;
    }

    /** Reads and parses the given subtitle file (null for none); the same stream again is kept as is. */
    public void replaceStream(MediaItem.SubtitleConfiguration subtitle) throws IOException {
        if (subtitle == stream) {
            return;
        }
        stream = subtitle;
        parsed = Collections.emptyList();
        if (subtitle == null) {
            return;
        }
        Format format = new Format(subtitle.label, subtitle.language, -1, null, subtitle.mimeType, -1);
        if (!parserFactory.supportsFormat(format)) {
            return;
        }
        byte[] data = read(subtitle.uri);
        List<CuesWithTiming> cues = new ArrayList<>();
        parserFactory.create(format).parse(data, 0, data.length, SubtitleParser.OutputOptions.allCues(), cues::add);
        parsed = cues;
    }

    /** Outputs the cues active at positionUs when they changed since the last render. */
    public void render(long positionUs, long elapsedRealtimeUs) {
        List<Cue> active = new ArrayList<>();
        for (CuesWithTiming cues : parsed) {
            if (cues.startTimeUs <= positionUs && positionUs < cues.endTimeUs) {
                active.addAll(cues.cues);
            }
        }
        if (active.equals(shown)) {
            return;
        }
        shown = active;
        output.onCues(new CueGroup(Collections.unmodifiableList(active), positionUs));
    }

    private static byte[] read(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return Files.readAllBytes(new File(uri.getPath()).toPath());
        }
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return in.readAllBytes();
        }
    }
}
