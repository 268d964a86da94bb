/*
 * Reply carrying a driver's photo. isSuccess only forwards to isStatusSuccess, so it is true just
 * for status "1". image may be null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DriverPictureResponse extends GenericResponse {

    /** The photo as Base64 text. */
    @Element(name = "image", required = false)
    private String image;

    public boolean isSuccess() {
        return isStatusSuccess();
    }

    public String getImage() {
        return image;
    }
}
