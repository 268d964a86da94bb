/*
 * Location of a HERE Places item: the position pair and the address, each null when the reply
 * omits it.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

public class HerePlacesLocation {

    // [latitude, longitude]
    private List<Double> position;
    private HerePlacesAddress address;

    public List<Double> getPosition() {
        return position;
    }

    public HerePlacesAddress getAddress() {
        return address;
    }
}
