package br.com.renrabex.taxifonecliente.valueobject;

public class HereAutoSuggestResultItem {

    private String title;
    // linhas separadas por "<br/>"
    private String vicinity;
    // URL dos detalhes do local
    private String href;

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    /**
     * A vizinhança em uma linha só: as quebras "<br/>" do HERE viram ", ".
     */
    public String getVicinityNormalized() {
        if (vicinity == null) {
            return null;
        }
        return vicinity.replaceAll("(?i)\\s*<br\\s*/?>\\s*", ", ").trim();
    }
}
