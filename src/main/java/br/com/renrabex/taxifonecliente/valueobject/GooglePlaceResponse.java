/*
 * Gson reads the Autocomplete reply into this class: its status string and the list of
 * predictions, which is null when the reply has no predictions key.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Resposta do Google Places Autocomplete (JSON).
 */
public class GooglePlaceResponse {

    private String status;
    private List<GooglePlacePrediction> predictions;

    public String getStatus() {
        return status;
    }

    public List<GooglePlacePrediction> getPredictions() {
        return predictions;
    }
}
