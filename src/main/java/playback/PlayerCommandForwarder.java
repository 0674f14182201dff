/*
 * Passes each received int to the player in playerHost.r_3 through v1, unless that player's D0
 * flag is set, in which case the value is dropped.
 */
package playback;

import java.util.function.IntConsumer;

public final class PlayerCommandForwarder implements IntConsumer {
    public final a1.l playerHost;

    public PlayerCommandForwarder(a1.l playerHost) {
        this.playerHost = playerHost;
    }

    @Override
    public final void accept(int value) {
        b0_2 player = (b0_2) this.playerHost.r_3;
        if (player.D0) {
            return;
        }
        player.v1(1, 19, value);
    }
}
