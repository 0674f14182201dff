/*
 * Supplies ExtractorSession with the container parsers to try for a source: the ones the Media3
 * DefaultExtractorsFactory creates, in its order. The source id is accepted so the session can pass
 * it through its extractor factory; the list does not depend on it.
 */
package io.telrivo.player;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;

public final class ExtractorsProvider {
    public final Extractor[] defaultExtractors(String sourceId) {
        return new DefaultExtractorsFactory().createExtractors();
    }
}
