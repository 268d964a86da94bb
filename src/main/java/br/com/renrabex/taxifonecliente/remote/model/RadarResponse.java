package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class RadarResponse extends GenericResponse {

    /** The taxis as JSON objects separated by commas, without the enclosing brackets. */
    @Element(name = "carlist", required = false)
    private String carlist;

    /** Minutes until the nearest taxi arrives. */
    @Element(name = "eta", required = false)
    private String eta;

    public String getCarlist() {
        return carlist;
    }

    public String getEta() {
        return eta;
    }
}
