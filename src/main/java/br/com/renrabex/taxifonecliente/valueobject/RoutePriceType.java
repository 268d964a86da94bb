/*
 * Price display type: a name plus two labels, labelParticular and labelCompany. Each setter
 * returns this, so new RoutePriceType().setName(n).setLabelCompany(c) builds one filled instance,
 * and any field left unset stays null. Like the other route value objects, it implements
 * Serializable.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

/**
 * Forma de exibir o preço: range, fixed_with_discount, fixed_without_discount,
 * estimation_with_discount, estimation_without_discount ou hidden.
 */
public class RoutePriceType implements Serializable {

    private String name;
    private String labelParticular;
    private String labelCompany;

    public String getName() {
        return name;
    }

    public RoutePriceType setName(String name) {
        this.name = name;
        return this;
    }

    public String getLabelParticular() {
        return labelParticular;
    }

    public RoutePriceType setLabelParticular(String labelParticular) {
        this.labelParticular = labelParticular;
        return this;
    }

    public String getLabelCompany() {
        return labelCompany;
    }

    public RoutePriceType setLabelCompany(String labelCompany) {
        this.labelCompany = labelCompany;
        return this;
    }
}
