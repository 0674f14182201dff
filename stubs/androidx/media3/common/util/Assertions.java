/* Stand-in for Media3 Assertions (called members only). */
package androidx.media3.common.util;

public final class Assertions {
    private Assertions() {}

    /** Returns reference, or throws IllegalStateException with errorMessage when it is null. */
    public static <T> T checkStateNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
