package functional;

import lang.FunctionBase;

/**
 * Two-argument function with untyped inputs and an untyped result.
 */
public interface BinaryCombiner extends FunctionBase {
    Object combine(Object first, Object second);
}
