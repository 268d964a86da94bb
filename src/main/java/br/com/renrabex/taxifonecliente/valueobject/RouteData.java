package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.List;

/**
 * Resposta JSON do cálculo de rota remoto: tipos de carro com seus preços, a rota e o resultado
 * do cupom.
 */
public class RouteData implements Serializable {

    private List<RouteCarType> carTypes;
    private RouteDetails route;
    private String couponMessage;
    private Boolean couponValid;

    public List<RouteCarType> getCarTypes() {
        return carTypes;
    }

    public void setCarTypes(List<RouteCarType> carTypes) {
        this.carTypes = carTypes;
    }

    public RouteDetails getRoute() {
        return route;
    }

    public String getCouponMessage() {
        return couponMessage;
    }

    public Boolean getCouponValid() {
        return couponValid;
    }
}
