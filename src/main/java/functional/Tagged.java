package functional;

import kotlin.Function;

/**
 * Declares nothing of its own; only tags a Function type.
 */
public interface Tagged extends Function {
}
