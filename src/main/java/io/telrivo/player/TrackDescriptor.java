/*
 * Describes a supported external player: its SourceType, its tier (the list's sort order) and an
 * optional activity class to launch, each set once.
 */
package io.telrivo.player;

public final class TrackDescriptor {
    public final int tier;
    public final String activityClass;
    public final SourceType family;

    public TrackDescriptor(SourceType family, int tier, String activityClass) {
        this.family = family;
        this.tier = tier;
        this.activityClass = activityClass;
    }
}
