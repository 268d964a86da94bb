package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply to the auth check of a stored account with no saved password: password_status "1" when the
 * account has no password yet, with the e-mail it is registered under.
 */
@Root(name = "response", strict = false)
public class CheckAuthResponse extends GenericResponse {

    public static final String PASSWORD_STATUS_NOT_SET = "1";

    @Element(name = "password_status", required = false)
    private String passwordStatus;

    @Element(name = "email", required = false)
    private String email;

    public boolean isPasswordNotSet() {
        return PASSWORD_STATUS_NOT_SET.equals(passwordStatus);
    }

    public String getEmail() {
        return email;
    }
}
