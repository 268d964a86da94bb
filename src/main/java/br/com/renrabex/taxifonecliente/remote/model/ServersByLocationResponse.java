/*
 * Reply that lists servers for a location: the raw servers and ports texts, returned unparsed.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class ServersByLocationResponse extends GenericResponse {

    /** Host names separated by commas. */
    @Element(name = "servers", required = false)
    private String servers;

    /**
     * Read from the element named ports, though the field and its getter are singular.
     */
    @Element(name = "ports", required = false)
    private String port;

    public String getServers() {
        return servers;
    }

    public String getPort() {
        return port;
    }
}
