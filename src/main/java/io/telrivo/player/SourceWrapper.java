/*
 * Holds one CuesWithTiming reference in a final field, with no behaviour of its own.
 */
package io.telrivo.player;

public final class SourceWrapper {
    public final androidx.media3.extractor.text.CuesWithTiming source;

    public SourceWrapper(androidx.media3.extractor.text.CuesWithTiming source) {
        this.source = source;
    }
}
