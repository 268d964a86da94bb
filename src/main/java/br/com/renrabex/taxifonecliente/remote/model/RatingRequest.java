/*
 * Holds the fields of a ride rating and turns them into the named parameters of the request
 * through getParams. Callers set what they have with the setters and then read the map. A field
 * left unset still goes in under its key, with a null value. The two Boolean flags are sent as "1"
 * or "0".
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rates a ride: rating is one grade ("4") or one per item ("Pontualidade:5|Limpeza:4").
 */
public class RatingRequest implements AndroidRequest {

    private String version;
    private String companyId;
    private String re;
    private String mobile;
    private String code;
    private String rating;
    private String obs;
    private Boolean contest;
    private Boolean wontRateNow;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public void setContest(Boolean contest) {
        this.contest = contest;
    }

    public void setWontRateNow(Boolean wontRateNow) {
        this.wontRateNow = wontRateNow;
    }

    @Override
    public Map<String, Object> getParams() {
        // A LinkedHashMap keeps insertion order, so the keys come out in the order they are put
        // below.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("api_version", version);
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("rating", rating);
        params.put("obs", obs);
        // A null flag stays null instead of becoming "0", so an unset flag is told apart from
        // false; true gives "1".
        params.put("contest", contest == null ? null : (contest ? "1" : "0"));
        params.put("wont_rate_now", wontRateNow == null ? null : (wontRateNow ? "1" : "0"));
        return params;
    }
}
