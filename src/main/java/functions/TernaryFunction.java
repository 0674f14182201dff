package functions;

/**
 * Three-argument callback; only the last argument has a fixed type, Continuation.
 */
public interface TernaryFunction extends kotlin.Function {
   Object invoke(Object first, Object second, kotlin.coroutines.Continuation third);
}
