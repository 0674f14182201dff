/*
 * Mutable retry flags and a retry counter, plus a fixed set of six retryable error codes.
 */
package io.telrivo.player;

import java.util.Set;

public final class RetryState {
        public boolean retrying;
        public boolean stalled;
        public int retryCount;

        public static final Set<Integer> RETRYABLE_CODES = j3.a_2.b0(new Integer[]{4001, 4002, 4003, 4004, 4005, 4006});
}
