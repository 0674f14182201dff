package functional;

import async.Resumable;

import lang.FunctionBase;

/**
 * Takes two values plus a Resumable continuation as the final argument.
 */
public interface TernaryCombiner extends FunctionBase {
    Object invoke(Object first, Object second, Resumable continuation);
}
