/*
 * A Kotlin Function type that maps one value to another.
 */
package functional;

import kotlin.Function;

public interface Mapper extends Function {
    Object apply(Object value);
}
