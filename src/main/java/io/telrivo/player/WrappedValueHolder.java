/*
 * Passes arity, receiver, owner, name, signature, flags and version straight to its superclass,
 * and keeps one extra int, kind.
 */
package io.telrivo.player;

public final class WrappedValueHolder extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function5 {
    public final int kind;

    public WrappedValueHolder(int arity, java.lang.Object receiver,
                              java.lang.Class owner, java.lang.String name,
                              java.lang.String signature, int flags,
                              int version, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    /** Calls the referenced pushIfCurrentGeneration on the bound AudioBypass. */
    @Override
    public Object invoke(Object epoch, Object sessionId, Object mode, Object pcm, Object timestampMs) {
        return ((AudioBypass) getBoundReceiver()).pushIfCurrentGeneration((Long) epoch, (Long) sessionId, (CacheMode) mode, (float[]) pcm, (Long) timestampMs);
    }
}
