package br.com.renrabex.taxifonecliente.valueobject;

import java.util.List;

/**
 * Resposta do autosuggest do HERE Places (JSON).
 */
public class HereAutoSuggestResult {

    private List<HereAutoSuggestResultItem> results;

    public List<HereAutoSuggestResultItem> getResults() {
        return results;
    }
}
