/*
 * Single-method function from an argument of type A to a result of type R.
 */
package br.com.renrabex.taxifonecliente.util;

public interface Function<A, R> {
    R execute(A argument);
}
