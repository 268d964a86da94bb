package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

public class RouteDetails implements Serializable {

    /**
     * Bandeira da tarifa aplicada à rota ({@link RidePrice#VARIATION_B1} ou
     * {@link RidePrice#VARIATION_B2}).
     */
    private String variation;

    public String getVariation() {
        return variation;
    }
}
