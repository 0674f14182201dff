/*
 * Sort key for the external player list, applied to a Pair of TrackDescriptor and player map.
 * Kind 5 gives the player's tier (lower tiers first), kind 6 its label.
 */
package io.telrivo.player;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class PlayerSortKey implements Function1 {
    public final int kind;

    public PlayerSortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        Pair pair = (Pair) value;
        switch (this.kind) {
            case 5:
                return Integer.valueOf(((TrackDescriptor) pair.getFirst()).tier);
            default:
                return ((Map) pair.getSecond()).get("label");
        }
    }
}
