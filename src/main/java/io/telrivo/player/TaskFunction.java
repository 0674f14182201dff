/*
 * A single Function0 type whose taskId picks which of six calls invoke runs. first is used as the
 * receiver and second as the argument.
 */
package io.telrivo.player;

import android.view.Surface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import logging.Logger;

import java.util.Map;

public final class TaskFunction implements Function0 {
    public final int taskId;
    public final Object first;

    public final Object second;

    public TaskFunction(int taskId, Object first, Object second) {
        this.taskId = taskId;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object receiver = this.first;
        Object argument = this.second;

        switch (taskId) {
            case 1:
                ((DolbyVisionGlRenderer) receiver).setOutputSurface((Surface) argument);
                return unit;
            case 0:
                return ExoVideoPlatformView.ForwardPreCacher.isActiveFor(
                        (ExoVideoPlatformView.ForwardPreCacher) receiver,
                        (ExoVideoPlatformView) argument);
            case 4:
                // Here the Map is first and the view second, but the static call takes the view as
                // its first parameter.
                return ExoVideoPlatformView.forwardAudioBypassEvent(
                        (ExoVideoPlatformView) argument,
                        (Map) receiver);
            case 3: {
                Function1 block = ((Function1) receiver);
                Boolean result = (Boolean) block.invoke((String) argument);
                return result;
            }
            // Sets latch.element only after initEgl succeeds. On failure it logs, releases GL and
            // leaves the latch false for the caller to check.
            case 2: {
                DolbyVisionGlRenderer renderer = ((DolbyVisionGlRenderer) receiver);
                Ref.BooleanRef latch = ((Ref.BooleanRef) argument);
                try {
                    DolbyVisionGlRenderer.initEgl(renderer);
                    latch.element = true;
                } catch (Exception e) {
                    Logger.log(renderer.log, "ExoVideoView", 'e', "[DV] GPU output setup failed", e);
                    renderer.releaseGl();
                }
                return unit;
            }
            // Any taskId other than 0 to 4 lands here and looks up a seek map, with first cast to
            // String.
            default:
                return ExoVideoPlatformView.lookupSeekMap((ExoVideoPlatformView) argument,
                        (String) receiver);
        }
    }

    /**
     * Constructor for view tasks: the view is stored in second, so invoke passes it as the
     * argument.
     */
    public TaskFunction(ExoVideoPlatformView view, Object first, int taskId) {
        this.taskId = taskId;
        this.second = view;
        this.first = first;
    }
}
