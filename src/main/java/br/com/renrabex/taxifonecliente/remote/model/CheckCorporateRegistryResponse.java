/*
 * Maps the name, email, mobile and password elements of a non-strict "response" root into strings;
 * each element is optional, so a missing one leaves its field null, and the setters let the values
 * be filled or replaced without XML.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The company's record of an employee (company id and RE); password is the app's password hash,
 * empty while the employee has none.
 */
@Root(name = "response", strict = false)
public class CheckCorporateRegistryResponse extends GenericResponse {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "mobile", required = false)
    private String mobile;

    /**
     * Simple XML leaves this null when the element is missing altogether, so a check for no
     * password has to treat both null and empty text.
     */
    @Element(name = "password", required = false)
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
