/*
 * One category of a HERE Places item, which holds nothing but its id.
 */
package br.com.renrabex.taxifonecliente.valueobject;

public class HerePlacesCategory {

    private String id;

    public String getId() {
        return id;
    }
}
