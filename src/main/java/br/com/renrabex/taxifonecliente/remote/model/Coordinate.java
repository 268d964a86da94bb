/*
 * Read-only latitude/longitude pair; no code here assigns the fields, so unset values read as 0.0.
 */
package br.com.renrabex.taxifonecliente.remote.model;

public class Coordinate {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
