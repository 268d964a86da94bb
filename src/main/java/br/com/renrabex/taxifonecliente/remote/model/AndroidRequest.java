/*
 * Contract for requests that expose their content as named parameters.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

public interface AndroidRequest {

    Map<String, Object> getParams();
}
