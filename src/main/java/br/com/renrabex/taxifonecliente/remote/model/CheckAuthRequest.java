/*
 * Holds four lookup values fixed at construction and hands them out as request parameters under
 * the keys companyid, re, mobile and fcbk.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks the account up by mobile, Facebook id or company id and RE.
 */
public class CheckAuthRequest implements AndroidRequest {

    private String companyid;
    private String re;
    private String mobile;
    private String facebookUserId;

    public CheckAuthRequest(String companyid, String re, String mobile, String facebookUserId) {
        this.companyid = companyid;
        this.re = re;
        this.mobile = mobile;
        this.facebookUserId = facebookUserId;
    }

    @Override
    public Map<String, Object> getParams() {
        // A LinkedHashMap keeps the keys in insertion order, and null fields are still put, so all
        // four keys are present even when a lookup value is unused.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("companyid", companyid);
        params.put("re", re);
        params.put("mobile", mobile);
        params.put("fcbk", facebookUserId);
        return params;
    }
}
