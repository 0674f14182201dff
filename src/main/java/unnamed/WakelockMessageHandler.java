/*
 * Answers one wakelock channel, chosen by the kind fixed at construction: 0 is toggle, whose
 * argument list holds a ToggleMessage, and 1 is isEnabled. The reply is a one-element list with
 * the result (null for toggle); a Throwable from the api is replied as [class name, message,
 * stack trace] instead.
 */
package unnamed;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WakelockMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final WakelockPlusApi api;
    public final int kind;

    public WakelockMessageHandler(WakelockPlusApi api, int kind) {
        this.api = api;
        this.kind = kind;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        List<Object> wrapped;
        try {
            if (this.kind == 0) {
                ToggleMessage msg = (ToggleMessage) ((List<?>) message).get(0);
                this.api.toggle(msg);
                wrapped = new ArrayList<>(Collections.singletonList(null));
            } else {
                wrapped = new ArrayList<>(Collections.singletonList(this.api.isEnabled()));
            }
        } catch (Throwable exception) {
            wrapped = new ArrayList<>(Arrays.asList(exception.getClass().getSimpleName(), exception.toString(),
                    "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)));
        }
        reply.reply(wrapped);
    }
}
