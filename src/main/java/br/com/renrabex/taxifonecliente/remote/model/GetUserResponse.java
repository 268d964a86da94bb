/*
 * Reply with a user's name, email and mobile; all three are optional elements and may be null.
 * Only mobile has a setter, so it alone can be changed after parsing.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class GetUserResponse extends GenericResponse {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "mobile", required = false)
    private String mobile;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
