/*
 * Function0 whose queryId selects one of thirteen static queries or actions on the same
 * ExoVideoPlatformView, so one class serves every such call. Ids 0 to 11 each have their own case.
 */
package io.telrivo.player;

import kotlin.jvm.functions.Function0;

public final class ViewQueryTask implements Function0 {
    public final int queryId;
    public final ExoVideoPlatformView view;

    public ViewQueryTask(ExoVideoPlatformView view, int queryId) {
        this.queryId = queryId;
        this.view = view;
    }

    @Override
    public Object invoke() {
        switch (queryId) {
            case 0:
                return ExoVideoPlatformView.ForwardPreCacher.isViewAlive(view);
            case 1:
                return ExoVideoPlatformView.ForwardPreCacher.contentLengthOf(view);
            case 2:
                return ExoVideoPlatformView.getDeferredPrecacheMap(view);
            case 3:
                return ExoVideoPlatformView.playbackCacheEvents(view);
            case 4:
                return ExoVideoPlatformView.getFrameCaptureCoordinatorTask(view);
            case 5:
                return ExoVideoPlatformView.isReleasedOrRateLimited(view);
            case 6:
                return ExoVideoPlatformView.markRateLimited(view);
            case 7:
                return ExoVideoPlatformView.getCurrentPositionMs(view);
            case 8:
                return ExoVideoPlatformView.resetAssOverlay(view);
            case 9:
                return ExoVideoPlatformView.getAudioTeeOffsetMs(view);
            case 10:
                return ExoVideoPlatformView.shouldUseRenderersFactory(view);
            case 11:
                return ExoVideoPlatformView.getContentLengthBytes(view);
            // Any id outside 0 to 11, including negative ids, lands here. Case 2 calls
            // getDeferredPrecacheMap, which is a different method.
            default:
                return ExoVideoPlatformView.deferredPrecacheMap(view);
        }
    }
}
