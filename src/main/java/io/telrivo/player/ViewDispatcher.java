/*
 * Adapts static ExoVideoPlatformView methods to the single-method t5.Function1 interface, so one
 * class can stand in for eleven different callbacks. The kind passed to the constructor fixes
 * which method invoke calls, and the view is always passed as that method's first argument.
 */
package io.telrivo.player;

import java.util.List;
import java.util.Map;

public final class ViewDispatcher implements t5.Function1 {

    /**
     * Chooses the target in invoke: 0 for failures, 1 to 4 for text, 5 to 8 for runnables, 9 for lists,
     * and any other value for maps.
     */
    public final int kind;
    public final ExoVideoPlatformView view;

    public ViewDispatcher(ExoVideoPlatformView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to the type the chosen method expects, so passing, for example, a
        // String to kind 5 throws ClassCastException before anything is called.
        switch (this.kind) {
            case 0:
                return ExoVideoPlatformView.ForwardPreCacher.handleFailure(this.view, (Exception) obj);
            case 1:
                return ExoVideoPlatformView.handleText(this.view, (String) obj);
            case 2:
                return ExoVideoPlatformView.applyText(this.view, (String) obj);
            case 3:
                return ExoVideoPlatformView.consumeText(this.view, (String) obj);
            case 4:
                return ExoVideoPlatformView.processText(this.view, (String) obj);
            case 5:
                return ExoVideoPlatformView.postRunnable(this.view, (Runnable) obj);
            case 6:
                return ExoVideoPlatformView.scheduleRunnable(this.view, (Runnable) obj);
            case 7:
                return ExoVideoPlatformView.executeRunnable(this.view, (Runnable) obj);
            case 8:
                return ExoVideoPlatformView.enqueueRunnable(this.view, (Runnable) obj);
            case 9:
                return ExoVideoPlatformView.handleList(this.view, (List) obj);
            default:
                return ExoVideoPlatformView.handleMap(this.view, (Map) obj);
        }
    }
}
