/*
 * Declares a callback type that takes one untyped Object and returns an Object.
 */
package functions;

public interface UnaryFunction extends kotlin.Function {
   Object invoke(Object value);
}
