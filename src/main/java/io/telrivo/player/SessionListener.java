/*
 * Handles a channel reply. Only a Boolean TRUE result records sessionKey in
 * HangReportStore.knownSessions and queues a DispatchTask on the store's single worker. Errors,
 * notImplemented, null and any other result are ignored.
 */
package io.telrivo.player;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.Executor;

/** On a `true` reply, records the session key and hands it to the hang-report worker. */
public final class SessionListener implements MethodChannel.Result {
   public final String sessionKey;

public SessionListener(String sessionKey) {
      this.sessionKey = sessionKey;
   }

@Override
public void notImplemented() {
   }

@Override
public void error(String errorCode, String errorMessage, Object errorDetails) {
   }

@Override
public void success(Object result) {
      if (Objects.equals(result, Boolean.TRUE)) {
         HangReportStore store = HangReportStore.INSTANCE;
         String key = this.sessionKey;

         // Locks the store instance, which is the same monitor the synchronized getReportStore
         // uses.
         synchronized (store) {
            HangReportStore.knownSessions.add(key);
         }

         Executor executor = HangReportStore.executor;
         executor.execute(new DispatchTask(this, key));
      }
   }
}
