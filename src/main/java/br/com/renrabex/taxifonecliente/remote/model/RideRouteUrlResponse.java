/*
 * Reply that carries one optional url element, read by getUrl; null when the reply has no such
 * element.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class RideRouteUrlResponse extends GenericResponse {

    @Element(name = "url", required = false)
    private String url;

    public String getUrl() {
        return url;
    }
}
