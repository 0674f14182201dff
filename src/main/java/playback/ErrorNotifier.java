/*
 * Runnable that, when run, hands a stored pair, info, ticket, IOException and finished flag to
 * owner.p.h.d in one call.
 */
package playback;

import android.util.Pair;

import java.io.IOException;

public final class ErrorNotifier implements Runnable {
    public final boolean finished;

    public final c1_2 owner;

    public final Pair pair;

    public final i1.w_2 info;
    public final i1.b0_2 ticket;
    public final IOException error;

    public ErrorNotifier(c1_2 owner, Pair pair, i1.w_2 info, i1.b0_2 ticket, IOException error, boolean finished) {
        this.owner = owner;
        this.pair = pair;
        this.info = info;
        this.ticket = ticket;
        this.error = error;
        this.finished = finished;
    }

    @Override
    public final void run() {
        w0.w_2 transactionLog = owner.p.h;
        Pair pair = this.pair;
        // The pair is unpacked only at run time: first is cast to Integer and second to i1.f0_2,
        // so a pair of other types throws here rather than at construction.
        transactionLog.d((Integer) pair.first, (i1.f0_2) pair.second, info, ticket, error, finished);
    }
}
