package functions;

/**
 * Three-argument callback; only the last argument has a fixed type, d5.c_2.
 */
public interface TernaryFunction extends y4.a_2 {
   Object invoke(Object first, Object second, d5.c_2 third);
}
