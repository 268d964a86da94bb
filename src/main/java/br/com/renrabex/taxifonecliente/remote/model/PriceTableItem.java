package br.com.renrabex.taxifonecliente.remote.model;

/** A fixed price by distance (whole km), in tariff 1 and tariff 2; read with Gson from the config. */
public class PriceTableItem {

    public long km;
    public double b1;
    public double b2;
}
