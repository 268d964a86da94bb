/*
 * Free-form request: callers add named values with put. getParams returns this same live map in
 * insertion order, and a repeated name overwrites the earlier value.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericRequest implements AndroidRequest {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public void put(String name, Object value) {
        params.put(name, value);
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }
}
