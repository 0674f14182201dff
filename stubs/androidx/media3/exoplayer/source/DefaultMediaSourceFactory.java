/* Stand-in for Media3 DefaultMediaSourceFactory (called members only). */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.ExtractorsFactory;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new ItemSource(mediaItem, dataSourceFactory, extractorsFactory);
    }

    /** A source for one item, reading it through the factory's data sources. */
    static final class ItemSource implements MediaSource {
        final MediaItem mediaItem;
        final DataSource.Factory dataSourceFactory;
        final ExtractorsFactory extractorsFactory;

        ItemSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.mediaItem = mediaItem;
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        @Override
        public MediaItem getMediaItem() {
            return mediaItem;
        }
    }
}
