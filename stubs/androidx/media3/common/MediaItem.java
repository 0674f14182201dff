/* Stand-in for Media3 MediaItem (called members only). */
package androidx.media3.common;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Media3, whose MediaItem compares by value, this stub overrides neither equals nor
 * hashCode, and buildUpon carries over only the media ID, URI, cache key and subtitle list.
 */
public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;

    private MediaItem(Builder builder) {
        mediaId = builder.mediaId;
        localConfiguration = builder.uri == null ? null
                : new LocalConfiguration(builder.uri, builder.customCacheKey, builder.subtitleConfigurations);
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.mediaId = mediaId;
        if (localConfiguration != null) {
            builder.uri = localConfiguration.uri;
            builder.customCacheKey = localConfiguration.customCacheKey;
            builder.subtitleConfigurations = localConfiguration.subtitleConfigurations;
        }
        return builder;
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private String customCacheKey;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setCustomCacheKey(String customCacheKey) {
            this.customCacheKey = customCacheKey;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            // Media3 copies the subtitles into an immutable list; here the copy is a mutable
            // ArrayList that LocalConfiguration exposes as it is.
            this.subtitleConfigurations = new ArrayList<>(subtitleConfigurations);
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String customCacheKey;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, String customCacheKey, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.customCacheKey = customCacheKey;
            this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            language = builder.language;
            label = builder.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
