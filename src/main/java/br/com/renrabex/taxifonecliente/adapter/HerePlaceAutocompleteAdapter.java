package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;

import br.com.renrabex.taxifonecliente.service.HerePlaceAutosuggestService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * Auto complete de endereços pelo autosuggest do HERE, com a chave de geocode HERE da configuração.
 */
public class HerePlaceAutocompleteAdapter extends WebPlaceAutocompleteAdapter<HereAutoSuggestResultItem> {

    private final LatLng origin;
    private final int radius;
    private final HerePlaceAutosuggestService service;

    /**
     * @param activity Activity
     * @param origin   Posição central da busca, opcional
     * @param radius   Raio da busca em metros
     */
    public HerePlaceAutocompleteAdapter(Activity activity, LatLng origin, int radius) {
        super(activity, HereAutoSuggestResultItem.class);

        this.origin = origin;
        this.radius = radius;
        this.service = new HerePlaceAutosuggestService(
                Collections.singletonList(Preferences.getConfigResponse().getGeocodeKeyHere()));
    }

    @Override
    protected List<HereAutoSuggestResultItem> search(String text) {
        return service.search(text, origin, radius);
    }

    @Override
    protected CharSequence title(HereAutoSuggestResultItem item) {
        return item.getTitle();
    }

    @Override
    protected CharSequence subtitle(HereAutoSuggestResultItem item) {
        return item.getVicinityNormalized();
    }

    @Override
    protected CharSequence describe(HereAutoSuggestResultItem item) {
        return item.getTitle();
    }
}
