/*
 * Collects the account fields through the setters and hands them to the caller as a parameter map
 * from getParams. Unlike the rating, agenda and cancel requests, it sends no api_version key.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets the password (the app's password hash) of an account that has none.
 */
public class SetPasswordRequest implements AndroidRequest {

    private String companyId;
    private String re;
    private String mobile;
    private String email;
    private String password;

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public Map<String, Object> getParams() {
        // Insertion order fixes the key order, and a field that was never set is still put, with a
        // null value.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("password", password);
        return params;
    }
}
