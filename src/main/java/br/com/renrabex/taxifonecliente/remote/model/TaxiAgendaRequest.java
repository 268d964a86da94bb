/*
 * Builds the parameters that identify the user: api_version, companyid, name, re and mobile. Each
 * is set through its setter, and getParams puts them in a map.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxiAgendaRequest implements AndroidRequest {

    private String version;
    private String companyId;
    private String name;
    private String re;
    private String mobile;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public Map<String, Object> getParams() {
        // Each call returns a new mutable map. TaxiStatusRequest relies on this when it adds
        // msg_driver after these keys.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("api_version", version);
        params.put("companyid", companyId);
        params.put("name", name);
        params.put("re", re);
        params.put("mobile", mobile);
        return params;
    }
}
