/* Stand-in for Media3 TrackSelectionParameters (called members only). */
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    /**
     * Media3 exposes these as immutable collections; here they are mutable copies that callers can
     * change.
     */
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    protected TrackSelectionParameters(Builder builder) {
        overrides = new HashMap<>(builder.overrides);
        disabledTrackTypes = new HashSet<>(builder.disabledTrackTypes);
    }

    public static class Builder {
        final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();
        final Set<Integer> disabledTrackTypes = new HashSet<>();

        protected Builder(TrackSelectionParameters initial) {
            if (initial != null) {
                overrides.putAll(initial.overrides);
                disabledTrackTypes.addAll(initial.disabledTrackTypes);
            }
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.values().removeIf(o -> o.mediaTrackGroup.type == override.mediaTrackGroup.type);
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverrides() {
            overrides.clear();
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) {
                disabledTrackTypes.add(trackType);
            } else {
                disabledTrackTypes.remove(trackType);
            }
            return this;
        }
    }
}
