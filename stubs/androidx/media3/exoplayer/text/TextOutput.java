/* Stand-in for Media3 TextOutput (called members only). */
package androidx.media3.exoplayer.text;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface TextOutput {
    default void onCues(List<Cue> cues) {}

    void onCues(CueGroup cueGroup);
}
