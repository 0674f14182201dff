/*
 * Receives the tapped track's cues from CueBuffer, each as a map with start and end in seconds and
 * the text.
 */
package io.telrivo.player;

import java.util.List;
import java.util.Map;

public interface CueListener {
    void onCues(List<Map<String, Object>> cues);
}
