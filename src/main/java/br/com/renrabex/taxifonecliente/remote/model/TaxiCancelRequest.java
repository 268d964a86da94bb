/*
 * Gathers the user's identifying fields, the ride code and the chosen reason. getParams puts them
 * in a parameter map for the cancel call.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cancels a ride or a booking; reason is the one the user picked, if asked.
 */
public class TaxiCancelRequest implements AndroidRequest {

    private String version;
    private String companyId;
    private String re;
    private String name;
    private String mobile;
    private String code;
    private String reason;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public Map<String, Object> getParams() {
        // Keeps insertion order, so the keys follow the listing below.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("api_version", version);
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("code", code);
        // Put even when no reason was set, so the map then holds reason with a null value.
        params.put("reason", reason);
        return params;
    }
}
