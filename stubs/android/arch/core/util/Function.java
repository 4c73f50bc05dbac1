/*
 * Stand-in for android.arch.core:common 1.1.1 (the served 1.0.0 lacks it): Function, the mapping that
 * Transformations.map applies.
 */
package android.arch.core.util;

public interface Function<I, O> {
    O apply(I input);
}
