/*
 * Serializable holder of a coupon's label, with no setter.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

public class RouteCoupon implements Serializable {

    private String label;

    public String getLabel() {
        return label;
    }
}
