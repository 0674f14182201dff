/*
 * Subclass of n0.j_2 with no members, exposed as one shared INSTANCE.
 */
package io.telrivo.player;

public final class ByteBufferNoOp extends n0.j_2 {
    public static final ByteBufferNoOp INSTANCE = new ByteBufferNoOp();
}
