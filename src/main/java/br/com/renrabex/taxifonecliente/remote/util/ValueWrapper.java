/*
 * Holds one value in a public field that can be reassigned, including from inside lambdas.
 */
package br.com.renrabex.taxifonecliente.remote.util;

public class ValueWrapper<T> {

    public T val;

    public ValueWrapper(T val) {
        this.val = val;
    }
}
