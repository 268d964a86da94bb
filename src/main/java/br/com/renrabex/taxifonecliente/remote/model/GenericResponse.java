/*
 * Maps the status, error and msg elements under a "response" XML root. strict = false lets a reply
 * carry extra elements that subclasses read or that are ignored. The three is-methods put the
 * constant on the left of equals, so a missing status makes all three false instead of throwing.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * Base of the server's replies: status "1" is success, "0" a failure described in error, "4" an
 * authentication error (the user has to sign in again).
 */
@Root(name = "response", strict = false)
public class GenericResponse implements Serializable {

    public static final String STATUS_FAIL = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_AUTHENTICATION_ERROR = "4";

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "error", required = false)
    private String error;

    @Element(name = "msg", required = false)
    private String msg;

    /**
     * The no-argument constructor lets the XML reader create an instance before it fills the
     * annotated fields.
     */
    public GenericResponse() {
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isStatusSuccess() {
        return STATUS_SUCCESS.equals(status);
    }

    public boolean isStatusFail() {
        return STATUS_FAIL.equals(status);
    }

    public boolean isStatusAuthenticationError() {
        return STATUS_AUTHENTICATION_ERROR.equals(status);
    }
}
