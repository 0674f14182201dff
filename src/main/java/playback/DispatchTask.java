/*
 * Runnable that performs one of two deferred calls, picked by which constructor built it. Mode 0
 * hands a stored pair's parts, info, callback and index to owner.p.h.e. Mode 1 checks a media
 * session command from a remote caller against a z2.q0_2 owner and runs it, logging and dropping
 * it when it cannot run.
 */
package playback;

import android.os.RemoteException;
import android.util.Pair;

public final class DispatchTask implements Runnable {
    /**
     * 0 from the first constructor, 1 from the second; run treats any non-zero value as mode 1.
     */
    public final int mode;
    /**
     * In mode 0 it is the last argument to e; in mode 1 it is the command code, used when payload
     * is null.
     */
    public final int index;
    public final Object owner;
    public final Object payload;
    public final Object info;
    public final Object callback;

    public DispatchTask(c1_2 owner, Pair payload, i1.w_2 info, i1.b0_2 callback, int index) {
        mode = 0;
        this.owner = owner;
        this.payload = payload;
        this.info = info;
        this.callback = callback;
        this.index = index;
    }

    public DispatchTask(z2.q0_2 owner, z2.s1 payload, int index, a3.w_2 info, z2.p0_2 callback) {
        mode = 1;
        this.owner = owner;
        this.payload = payload;
        this.index = index;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                c1_2 listener = (c1_2) this.owner;
                Pair pair = (Pair) this.payload;
                i1.w_2 loadInfo = (i1.w_2) this.info;
                i1.b0_2 loadData = (i1.b0_2) this.callback;
                // pair.first must be an Integer and pair.second an i1.f0_2, or the casts throw
                // ClassCastException.
                listener.p.h.e((Integer) pair.first, (i1.f0_2) pair.second, loadInfo, loadData, this.index);
                break;
            default:
                z2.q0_2 stub = (z2.q0_2) this.owner;
                z2.s1 command = (z2.s1) this.payload;
                a3.w_2 remoteUserInfo = (a3.w_2) this.info;
                z2.p0_2 task = (z2.p0_2) this.callback;
                a5.d_2 controllers = stub.f;
                // When stub.g.j() returns true, the command is dropped without a log entry.
                if (stub.g.j()) {
                    break;
                }
                boolean active = ((a3.q_2) stub.m.p).a.isActive();
                int commandCode = this.index;
                if (!active) {
                    // The log shows command.b when a command object exists, otherwise the numeric
                    // code, along with the caller's pid.
                    p0.e_2.l("MediaSessionLegacyStub", "Ignore incoming session command before initialization. command=" + (command == null ? Integer.valueOf(commandCode) : command.b) + ", pid=" + remoteUserInfo.a.b);
                    break;
                } else {
                    z2.w_2 controller = stub.K(remoteUserInfo);
                    // A non-null command is checked with t against the controller; a null one
                    // falls back to s with the numeric code.
                    boolean allowed = command != null ? controllers.t(controller, command) : controllers.s(controller, commandCode);
                    if (allowed) {
                        try {
                            // h() can throw RemoteException without declaring it
                            if (false) {
                                throw (RemoteException) null;
                            }
                            task.h(controller);
                        } catch (RemoteException e) {
                            // A RemoteException from h is logged with the controller and not
                            // rethrown, so the runnable finishes normally.
                            p0.e_2.m("MediaSessionLegacyStub", "Exception in " + controller, e);
                        }
                    }
                    break;
                }
        }
    }
}
