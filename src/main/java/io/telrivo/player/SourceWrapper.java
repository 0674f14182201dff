/*
 * Holds one l2.a_2 reference in a final field, with no behaviour of its own.
 */
package io.telrivo.player;

public final class SourceWrapper {
    public final l2.a_2 source;

    public SourceWrapper(l2.a_2 source) {
        this.source = source;
    }
}
