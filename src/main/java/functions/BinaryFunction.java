/*
 * Declares a callback type that takes two untyped objects and returns an Object.
 */
package functions;

public interface BinaryFunction extends kotlin.Function {
   Object invoke(Object first, Object second);
}
