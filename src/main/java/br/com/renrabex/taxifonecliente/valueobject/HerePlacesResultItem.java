package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Detalhes de um local do HERE Places (JSON obtido pelo href de uma sugestão).
 */
public class HerePlacesResultItem {

    private String name;
    private HerePlacesLocation location;
    private List<HerePlacesCategory> categories;

    public String getName() {
        return name;
    }

    public HerePlacesLocation getLocation() {
        return location;
    }

    public List<HerePlacesCategory> getCategories() {
        return categories;
    }
}
