package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.List;

/**
 * Preferência que o passageiro pode escolher para um tipo de carro: "boolean" (sim/não) ou
 * "list" (um dos valores).
 */
public class RouteOption implements Serializable {

    private String name;
    private String label;
    private String type;
    private List<String> values;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }
}
