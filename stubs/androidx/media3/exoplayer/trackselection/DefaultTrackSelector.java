/* Stand-in for Media3 DefaultTrackSelector (called members only). */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector extends TrackSelector {
    private final Object lock = new Object();
    private Parameters parameters;

    /**
     * The context is ignored here; the library derives its default parameters from it, such as the
     * viewport size of the display.
     */
    public DefaultTrackSelector(Context context) {
        parameters = new Parameters.Builder(null).build();
    }

    @Override
    public Parameters getParameters() {
        synchronized (lock) {
            return parameters;
        }
    }

    /** Stores the parameters and, when they differ from the current ones, invalidates the selections. */
    public void setParameters(Parameters parameters) {
        boolean changed;
        synchronized (lock) {
            changed = !parameters.sameAs(this.parameters);
            this.parameters = parameters;
        }
        if (changed) {
            invalidate();
        }
    }

    public static final class Parameters extends TrackSelectionParameters {
        public final boolean tunnelingEnabled;

        private Parameters(Builder builder) {
            super(builder);
            tunnelingEnabled = builder.tunnelingEnabled;
        }

        public Builder buildUpon() {
            return new Builder(this);
        }

        /**
         * Only tunneling, overrides and disabled track types are compared, so changing any other
         * parameter never invalidates the selections here, unlike the library.
         */
        boolean sameAs(Parameters other) {
            return other != null && tunnelingEnabled == other.tunnelingEnabled
                    && overrides.equals(other.overrides) && disabledTrackTypes.equals(other.disabledTrackTypes);
        }

        public static final class Builder extends TrackSelectionParameters.Builder {
            private boolean tunnelingEnabled;

            private Builder(Parameters initial) {
                super(initial);
                if (initial != null) {
                    tunnelingEnabled = initial.tunnelingEnabled;
                }
            }

            public Builder setTunnelingEnabled(boolean tunnelingEnabled) {
                this.tunnelingEnabled = tunnelingEnabled;
                return this;
            }

            public Parameters build() {
                return new Parameters(this);
            }
        }
    }
}
