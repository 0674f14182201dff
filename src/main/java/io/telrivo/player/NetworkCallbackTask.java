/*
 * Runs one of two actions: kind 0 runs the pre-cacher's runCacher, and any other kind sends
 * onNetworkAvailable over MainActivity's networkChannel.
 */
package io.telrivo.player;

import io.flutter.plugin.common.MethodChannel;

public final class NetworkCallbackTask implements Runnable {
   public final int kind;
   public final Object target;

   public NetworkCallbackTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      MethodChannel channel;
      switch(this.kind) {
      case 0:
         ExoVideoPlatformView.ForwardPreCacher.runCacher((ExoVideoPlatformView.ForwardPreCacher)this.target);
         break;
      default:
         channel = ((MainActivity)this.target).networkChannel;
         // Nothing is sent while the channel is null; otherwise the call carries no arguments and
         // passes no result callback.
         if (channel != null) {
            channel.invokeMethod("onNetworkAvailable", null, null);
         }
      }

   }
}
