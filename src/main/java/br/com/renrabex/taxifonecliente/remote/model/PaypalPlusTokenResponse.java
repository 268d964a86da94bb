/*
 * Parsed reply of a token call: the optional token element is returned as is, null when the reply
 * omits it.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class PaypalPlusTokenResponse extends GenericResponse {

    /**
     * Read from the element named token.
     */
    @Element(name = "token", required = false)
    private String token;

    public String getToken() {
        return token;
    }
}
