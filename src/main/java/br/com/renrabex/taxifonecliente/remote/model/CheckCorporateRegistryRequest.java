/*
 * Collects a company id and RE through setters and returns them as the companyid and re
 * parameters, in that order; a value never set goes in as null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckCorporateRegistryRequest implements AndroidRequest {

    private String companyid;
    private String re;

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public void setRe(String re) {
        this.re = re;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("companyid", companyid);
        params.put("re", re);
        return params;
    }
}
