/*
 * Wraps an extractors factory and, while it builds extractors, sets the thread-local threadState
 * held by the subtitle decoder factory. createExtractorsForUri sets it to the URI string and
 * createExtractors sets it to an empty string. The previous value is restored in a finally block,
 * or the entry is removed if there was none, so nested or failing calls leave the thread as they
 * found it. All other settings are forwarded unchanged to the delegate.
 */
package app.subtitle.ass;

import android.net.Uri;

import io.telrivo.player.PlayerExtractorsFactory;
import io.telrivo.player.SubtitleDecoderFactory;

import java.util.Map;

import extractor.Extractor;
import extractor.ExtractorsFactory;
import factory.Factory;
import runtime.Intrinsics;

public final class ThreadTaggedExtractors implements ExtractorsFactory {
    public final PlayerExtractorsFactory delegate;
    public final SubtitleDecoderFactory subtitleParserFactory;

    public ThreadTaggedExtractors(PlayerExtractorsFactory delegate, SubtitleDecoderFactory subtitleParserFactory) {
        Intrinsics.checkNotNullParameter(subtitleParserFactory, "subtitleParserFactory");
        this.delegate = delegate;
        this.subtitleParserFactory = subtitleParserFactory;
    }

    @Override
    public final void setDataSourceFactory(Factory factory) {
        Intrinsics.checkNotNullParameter(factory, "factory");
        this.delegate.setDataSourceFactory(factory);
    }

    @Override
    public final void setFragmentSize(int size) {
        this.delegate.setFragmentSize(size);
    }

    @Override
    public final Extractor[] createExtractors() {
        // Clear the thread's tag while the delegate builds extractors
        ThreadLocal threadLocal = this.subtitleParserFactory.threadState;
        // Restoring in finally ensures an exception from the delegate cannot leave the empty tag
        // behind.
        String previous = (String) threadLocal.get();
        threadLocal.set("");
        try {
            return this.delegate.createExtractors();
        } finally {
            // A null previous value means nothing was set, so the entry is removed rather than set
            // to null.
            if (previous == null) {
                threadLocal.remove();
            } else {
                threadLocal.set(previous);
            }
        }
    }

    @Override
    public final void setConstantBitrateSeeking(boolean enabled) {
        this.delegate.setConstantBitrateSeeking(enabled);
    }

    @Override
    public final Extractor[] createExtractorsForUri(Uri uri, Map map) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(map, "responseHeaders");
        String string = uri.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        // Tag the thread with the uri while the delegate builds extractors
        ThreadLocal threadLocal = this.subtitleParserFactory.threadState;
        String previous = (String) threadLocal.get();
        // Code reading threadState on this thread during the delegate call sees the URI text of
        // the source being opened.
        threadLocal.set(string);
        try {
            return this.delegate.createExtractorsForUri(uri, map);
        } finally {
            if (previous == null) {
                threadLocal.remove();
            } else {
                threadLocal.set(previous);
            }
        }
    }
}
