/*
 * Routes incoming method-channel calls to one of six static MainActivity handlers. The kind given
 * at construction chooses the handler, and the activity is passed along with each call.
 */
package io.telrivo.player;

import a5.MethodCall;
import a5.MethodCallHandler;
import a5.Result;

public final class MethodCallRouter2 implements MethodCallHandler {

    public final int kind;
    public final MainActivity activity;

    public MethodCallRouter2(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, Result methodResult) {
        // Kinds 0 to 4 each map to one handler, and any other value goes to answerCall. Each
        // handler receives the Result cast to a5.q_2, so a Result of any other class throws
        // ClassCastException here.
        switch (this.kind) {
            case 0:
                MainActivity.handleCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
            case 1:
                MainActivity.dispatchCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
            case 2:
                MainActivity.routeCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
            case 3:
                MainActivity.processCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
            case 4:
                MainActivity.serveCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
            default:
                MainActivity.answerCall(this.activity, methodCall, (a5.q_2) methodResult);
                return;
        }
    }
}
