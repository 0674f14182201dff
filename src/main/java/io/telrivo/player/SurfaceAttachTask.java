/*
 * Points a DolbyVisionGlRenderer's output at the surface the SurfaceHolder holds. Both kind
 * branches behave the same and call getSurface() when the task runs, not at construction, before
 * returning Unit.INSTANCE.
 */
package io.telrivo.player;

import android.view.SurfaceHolder;

public final class SurfaceAttachTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SurfaceHolder holder;
    public final DolbyVisionGlRenderer owner;

    public SurfaceAttachTask(DolbyVisionGlRenderer owner, SurfaceHolder holder, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                owner.setOutputSurface(holder.getSurface());
                return kotlin.Unit.INSTANCE;
            default:
                owner.setOutputSurface(holder.getSurface());
                return kotlin.Unit.INSTANCE;
        }
    }
}
