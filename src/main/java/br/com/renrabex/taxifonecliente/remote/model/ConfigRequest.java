/*
 * Gathers the company id, RE and mobile through setters and returns them as the companyid, re and
 * mobile parameters, in that order; unset values go in as null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigRequest implements AndroidRequest {

    private String companyId;
    private String re;
    private String mobile;

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public Map<String, Object> getParams() {
        // The field is companyId, but the key is the lowercase companyid that the other requests
        // also send.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("mobile", mobile);
        return params;
    }
}
