package functional;

import lang.FunctionBase;

/**
 * Declares nothing of its own; only tags a FunctionBase type.
 */
public interface Tagged extends FunctionBase {
}
