/*
 * Top level of the reply: the status text and the result, which is null when the JSON has no
 * result key.
 */
package br.com.renrabex.taxifonecliente.valueobject;

/**
 * Resposta do Google Place Details (JSON).
 */
public class GooglePlaceDetailsResponse {

    private String status;
    private GooglePlaceDetailsResult result;

    public String getStatus() {
        return status;
    }

    public GooglePlaceDetailsResult getResult() {
        return result;
    }
}
