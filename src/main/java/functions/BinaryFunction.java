package functions;

/**
 * Two-argument callback; arguments and result are plain Objects, so callers cast.
 */
public interface BinaryFunction extends y4.a_2 {
   Object invoke(Object first, Object second);
}
