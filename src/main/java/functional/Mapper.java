package functional;

import lang.FunctionBase;

/**
 * Single-argument function; SpanMapper implements it to supply comparator keys.
 */
public interface Mapper extends FunctionBase {
    Object apply(Object value);
}
