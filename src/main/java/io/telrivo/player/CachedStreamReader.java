/*
 * Keeps six loosely typed fields whose meaning depends on the constructor used. In the cache form,
 * target, key and source hold a cache, a cache key and a length task, while state, position and
 * stream serve close, getLength and readData. In the preview form, target, key, source, state,
 * position and stream hold a PreviewController, render task, session, done flag, timestamp and
 * request. onFrame and onError pass all six into a new JpegEncodeTask.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;
import c4.StreamListener;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import y2.FrameData;

import java.io.FileInputStream;
import java.io.IOException;

// Serves either as a cached-file reader or as a frame-capture listener, depending on the constructor used.
public final class CachedStreamReader implements StreamListener {
    public final Object target;
    public final Object key;
    public final Object source;
    public Object state;
    public long position;
    public Object stream;

    public CachedStreamReader(Cache cache, String cacheKey, ViewQueryTask lengthSource) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        this.target = cache;
        this.key = cacheKey;
        this.source = lengthSource;
        // -1 marks no known read position; close resets position to the same value.
        this.position = -1L;
    }

    public CachedStreamReader(PreviewController controller, RenderOrTimeoutTask renderTask, PreviewSession session, Ref.BooleanRef done, long timestamp, MediaRequest request) {
        this.target = controller;
        this.key = renderTask;
        this.source = session;
        this.state = done;
        this.position = timestamp;
        this.stream = request;
    }

    @Override
    public final void onError(Throwable e) {
        Intrinsics.checkNotNullParameter(e, "t");
        PreviewController controller = (PreviewController) this.target;
        // The error goes to the controller's handler as a JpegEncodeTask built from the same six
        // captured fields that onFrame uses.
        controller.handler.post(new JpegEncodeTask(controller, (RenderOrTimeoutTask) this.key, (PreviewSession) this.source, e, (Ref.BooleanRef) this.state, this.position, (MediaRequest) this.stream));
    }

    @Override
    public final void onFrame(Object frame) {
        FrameData frame2 = (FrameData) frame;
        Intrinsics.checkNotNullParameter(frame2, "frame");
        PreviewController controller = (PreviewController) this.target;
        // The frame and the same fields go to jpegExecutor instead of the handler.
        controller.jpegExecutor.execute(new JpegEncodeTask(frame2, controller, (RenderOrTimeoutTask) this.key, (PreviewSession) this.source, (Ref.BooleanRef) this.state, this.position, (MediaRequest) this.stream));
    }

    public void close() {
        // The fields are cleared before closing, so the reader is reset even if close fails; a
        // close error is handed to ResultKt.createFailure.
        FileInputStream fs = (FileInputStream) this.stream;
        this.stream = null;
        this.state = null;
        this.position = -1;
        if (fs != null) {
            try {
                fs.close();
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
    }

    public long getLength() {
        // A positive answer from the length task wins; only 0 or below leads to the cache lookup.
        long length = ((Number) ((ViewQueryTask) this.source).call()).longValue();
        if (length > 0L) {
            return length;
        } else {
            Object result;
            try {
                result = ContentMetadata.getContentLength(((SimpleCache) this.target).getContentMetadata((String) this.key));
            } catch (Throwable e) {
                result = kotlin.ResultKt.createFailure(e);
            }

            // A Result.Failure outcome maps to -1, and so does any non-positive value, so the
            // result is either positive or -1.
            long cached = ((Number) (result instanceof Result.Failure ? -1L : result)).longValue();
            return cached > 0L ? cached : -1L;
        }
    }

    public int readData(CacheSpan span, FileInputStream fs, long offset, byte[] buffer, int bufferOffset, int length) {
        // Reads at most length bytes and never past span.p + span.q; e.g. p=100, q=50, offset=120
        // and length=64 give position 20 and 30 bytes.
        long spanStart = span.p;
        long relOffset = offset - spanStart;
        int toRead = (int) Math.min(length, spanStart + span.q - offset);
        // Returns 0 without touching the file when offset is at or past that bound.
        if (toRead <= 0) {
            return 0;
        }
        try {
            // Only seek when the stream or the expected position changed.
            if ((FileInputStream) this.stream != fs || this.position != relOffset) {
                fs.getChannel().position(relOffset);
            }
            // read may return fewer bytes than asked, or -1; position only moves on a positive
            // count, and an IOException, including one from the seek, gives -1.
            int n = fs.read(buffer, bufferOffset, toRead);
            if (n > 0) {
                this.position = relOffset + n;
            }
            return n;
        } catch (IOException e) {
            return -1;
        }
    }
}
