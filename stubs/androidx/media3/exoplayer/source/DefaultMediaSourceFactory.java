/* Stand-in for Media3 DefaultMediaSourceFactory (called members only). */
package androidx.media3.exoplayer.source;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.ExtractorsFactory;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Whatever the item holds, this stub always makes an ItemSource that only reads the first byte of
 * the item's uri; the library builds a progressive, DASH, HLS or other source according to the
 * item's content type.
 */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy =
            new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT);

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new ItemSource(mediaItem, dataSourceFactory, extractorsFactory, loadErrorHandlingPolicy);
    }

    /** A source for one item, reading it through the factory's data sources. */
    static final class ItemSource implements MediaSource {
        final MediaItem mediaItem;
        final DataSource.Factory dataSourceFactory;
        final ExtractorsFactory extractorsFactory;
        final LoadErrorHandlingPolicy loadErrorHandlingPolicy;

        ItemSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.mediaItem = mediaItem;
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        }

        @Override
        public MediaItem getMediaItem() {
            return mediaItem;
        }

        /**
         * Reads the first byte through a new data source for each try. A failed try is tried again
         * after the delay the policy gives, until the policy calls the error fatal or more errors in a
         * row than its minimum retry count have come; then the last error is thrown.
         */
        @Override
        public void loadFirstBytes() throws IOException {
            DataSpec dataSpec = new DataSpec(mediaItem.localConfiguration.uri, 0, 1, null, 0);
            for (int errorCount = 1; ; errorCount++) {
                DataSource source = dataSourceFactory.createDataSource();
                try {
                    source.open(dataSpec);
                    source.read(new byte[1], 0, 1);
                    return;
                } catch (IOException e) {
                    Uri readFrom = source.getUri() != null ? source.getUri() : dataSpec.uri;
                    long delayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(
                            new LoadErrorHandlingPolicy.LoadErrorInfo(new LoadEventInfo(dataSpec, readFrom), e, errorCount));
                    if (delayMs == C.TIME_UNSET
                            || errorCount > loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)) {
                        throw e;
                    }
                    try {
                        // This stub waits out the retry delay by sleeping on the calling thread;
                        // the library's Loader loads and retries on its own loading thread.
                        Thread.sleep(delayMs);
                    } catch (InterruptedException interrupted) {
                        throw new InterruptedIOException("load stopped");
                    }
                } finally {
                    try {
                        source.close();
                    } catch (IOException ignored) {
                        // the try's own result stands
                    }
                }
            }
        }
    }
}
