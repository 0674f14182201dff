package functional;

import kotlin.Function;
import kotlin.coroutines.Continuation;

/**
 * Takes two values plus a Continuation as the final argument.
 */
public interface TernaryCombiner extends Function {
    Object invoke(Object first, Object second, Continuation continuation);
}
