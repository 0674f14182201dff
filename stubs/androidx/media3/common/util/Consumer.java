/* Stand-in for Media3 util.Consumer (called members only). */
package androidx.media3.common.util;

public interface Consumer<T> {
    void accept(T t);
}
