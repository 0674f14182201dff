/*
 * A Mapper whose selector, fixed at construction, picks the mapping: 0 formats a Byte as two
 * lowercase hex digits, 1 and 2 read a CachedRange's span position and last access, and any other
 * value reads its length.
 */
package io.telrivo.player;

import cache.CachedRange;

import java.util.Arrays;

import functional.Mapper;

public final class SpanMapper implements Mapper {
    public final int selector;

    public SpanMapper(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object apply(Object value) {
        switch (this.selector) {
            case 0:
                // A byte of 10 gives "0a"; -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
            case 1:
                return ForwardWindowCacheEvictor.spanPosition((CachedRange) value);
            case 2:
                return ForwardWindowCacheEvictor.spanLastAccess((CachedRange) value);
            default:
                return ForwardWindowCacheEvictor.spanLength((CachedRange) value);
        }
    }
}
