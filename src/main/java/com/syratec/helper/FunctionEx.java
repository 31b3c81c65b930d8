/*
 * A one-argument function whose apply may throw the checked exception type E.
 */
package com.syratec.helper;

public interface FunctionEx<T, R, E extends Throwable> {
    R apply(T t) throws E;
}
