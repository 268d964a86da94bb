/*
 * Gathers account fields through setters, and getParams turns them into a request map; the getters
 * let the same object be kept and read back. getParams emits twelve keys in a fixed order, nulls
 * included. It leaves out empresasSerializadas, so that field never reaches the server through
 * this map.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sign-in, sign-up and account update; also the account kept on the device (prefs "account"). */
public class LoginRequest implements AndroidRequest {

    /** Account operation: "login", "registry" (sign up) or "update" (change the account's data). */
    private String action;
    private String email;
    /** The app's password hash (SHA-1 hex, first 20 characters, upper case). */
    private String password;
    /**
     * Sent under "new_password" beside password. When unset, the key is still present with a null
     * value.
     */
    private String newPassword;
    private String name;
    private String mobile;
    private String gender;
    private String cpf;
    private String companyid;
    private String re;
    /**
     * Sent under the key "fcbk", not the field's name.
     */
    private String facebookUserId;
    /** Push registration token of this device. */
    private String notificationToken;
    /** The user's companies as returned by login (JSON); kept on the device, not sent. */
    private String empresasSerializadas;

    /**
     * There is no getter, so action can be read back only through getParams.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    /**
     * Write-only like action: the token is visible only in the map getParams builds.
     */
    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getEmpresasSerializadas() {
        return empresasSerializadas;
    }

    public void setEmpresasSerializadas(String empresasSerializadas) {
        this.empresasSerializadas = empresasSerializadas;
    }

    @Override
    public Map<String, Object> getParams() {
        // Each call builds a new map, so setter calls made later do not change a map already
        // returned.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("action", action);
        params.put("email", email);
        params.put("password", password);
        params.put("new_password", newPassword);
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("gender", gender);
        params.put("cpf", cpf);
        params.put("companyid", companyid);
        params.put("re", re);
        params.put("fcbk", facebookUserId);
        params.put("notification_token", notificationToken);
        return params;
    }
}
