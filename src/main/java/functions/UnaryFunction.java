package functions;

/**
 * Single-argument callback; argument and result are plain Objects, so callers cast.
 */
public interface UnaryFunction extends y4.a_2 {
   Object invoke(Object value);
}
