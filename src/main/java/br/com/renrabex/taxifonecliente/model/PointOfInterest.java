package br.com.renrabex.taxifonecliente.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Ponto de interesse da configuração (JSON de "points").
 */
public class PointOfInterest {

    public double lat;
    public double lng;
    public String name;
    public String descr;

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
