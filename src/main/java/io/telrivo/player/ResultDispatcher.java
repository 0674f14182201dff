/*
 * Adapts three MainActivity reply helpers to t5.Function1 and binds a channel and a pending Result
 * to each call. Kinds 0 and 1 take a Map, and any other kind takes a byte array.
 */
package io.telrivo.player;

import a5.Result;
import java.util.Map;

public final class ResultDispatcher implements t5.Function1 {

    public final int kind;
    public final a5.t_2 channel;
    public final Result result;

    public ResultDispatcher(a5.t_2 channel, Result result, int kind) {
        this.kind = kind;
        this.channel = channel;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return MainActivity.replyWithMap(this.channel, this.result, (Map) obj);
            case 1:
                return MainActivity.completeWithMap(this.channel, this.result, (Map) obj);
            default:
                return MainActivity.replyWithBytes(this.channel, this.result, (byte[]) obj);
        }
    }
}
