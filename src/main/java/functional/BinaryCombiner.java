/*
 * A Kotlin Function type that merges two values into one result.
 */
package functional;

import kotlin.Function;

public interface BinaryCombiner extends Function {
    Object combine(Object first, Object second);
}
