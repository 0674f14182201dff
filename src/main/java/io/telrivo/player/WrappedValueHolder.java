/*
 * Passes arity, receiver, owner, name, signature, flags and version straight to its superclass,
 * and keeps one extra int, kind.
 */
package io.telrivo.player;

public final class WrappedValueHolder extends u5.h_2 implements j5.a_2 {
    public final int kind;

    public WrappedValueHolder(int arity, java.lang.Object receiver,
                              java.lang.Class owner, java.lang.String name,
                              java.lang.String signature, int flags,
                              int version, int kind) {
        super(arity, receiver, owner, name, signature, flags, version);
        this.kind = kind;
    }
}
