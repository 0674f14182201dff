/*
 * Relays network changes in one of two modes fixed by the constructor. Built from a MainActivity
 * (mode 0), only onAvailable reacts, posting DispatchTask(6, activity) to that activity's UI
 * thread, and the other callbacks fall through to the superclass. Built from a plain Context (mode
 * 1), onAvailable, onLost and onLinkPropertiesChanged each ask ProxyRouter.INSTANCE to schedule a
 * refresh with that context.
 */
package io.telrivo.player;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

/**
 * ConnectivityManager.NetworkCallback that either notifies MainActivity (mode 0) or asks
 * ProxyRouter to refresh (mode 1) when networks change.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Context context;

    public NetworkStateCallback(Context context) {
        super();
        this.mode = 1;
        this.context = context;
    }

    public NetworkStateCallback(MainActivity activity) {
        super();
        this.mode = 0;
        this.context = activity;
    }


    @Override
    public void onAvailable(Network network) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
        switch (this.mode) {
            case 0:
                Activity activity = (MainActivity) context;
                // Network callbacks need not arrive on the main thread, so the work is handed to
                // the activity's UI thread.
                activity.runOnUiThread(new DispatchTask(6, activity));
                return;
            // Any mode other than 0 takes this branch, and only the Context constructor produces
            // one.
            default:
                ProxyRouter.INSTANCE.scheduleRefresh(context);
                return;
        }
    }

    @Override
    public void onLost(Network network) {
        switch (this.mode) {
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
                ProxyRouter.INSTANCE.scheduleRefresh(context);
                return;
            default:
                super.onLost(network);
                return;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        switch (this.mode) {
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(network, "network");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lp, "lp");
                ProxyRouter.INSTANCE.scheduleRefresh(context);
                return;
            default:
                super.onLinkPropertiesChanged(network, lp);
                return;
        }
    }
}
