/*
 * Functional interface consuming three values of independent types and returning nothing.
 */
package com.solrirel.licensing2;

@FunctionalInterface
public interface TriConsumer<T, U, V> {

    void accept(T t, U u, V v);

}
