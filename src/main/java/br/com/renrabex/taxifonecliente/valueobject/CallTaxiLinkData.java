package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

/**
 * Dados de uma corrida recebidos por link externo (JSON do parâmetro "json" do link).
 */
public class CallTaxiLinkData implements Serializable {

    public String startLatitude;
    public String startLongitude;
    public String startPlace;

    public String endLatitude;
    public String endLongitude;
    public String endPlace;

    public Double estimateMin;
    public Double estimateMax;

    public Double distance;
    public Integer timeInSeconds;
}
