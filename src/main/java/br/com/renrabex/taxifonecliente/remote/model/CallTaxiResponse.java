package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply to a ride request. Status "3" asks the user a question first; the request is sent again
 * with the answer.
 */
@Root(name = "response", strict = false)
public class CallTaxiResponse extends GenericResponse {

    @Element(name = "question", required = false)
    private String question;

    /** "1" when a "no" answer also sends the ride. */
    @Element(name = "force_call", required = false)
    private String forceCall;

    /** Code of the ride created. */
    @Element(name = "code", required = false)
    private String code;

    @Element(name = "obs", required = false)
    private String obs;

    public String getQuestion() {
        return question;
    }

    public boolean isForceCall() {
        return "1".equals(forceCall);
    }

    public String getCode() {
        return code;
    }

    public String getObs() {
        return obs;
    }
}
