package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;

import br.com.renrabex.taxifonecliente.service.GooglePlacePlainService;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Auto complete de endereços pelo serviço web do Google Places, com uma chave e um token de sessão.
 */
public class GooglePlaceAutocompleteAdapter extends WebPlaceAutocompleteAdapter<GooglePlacePrediction> {

    private final LatLng center;
    private final int radiusInMeters;
    private final GooglePlacePlainService service;

    /**
     * @param activity       Activity
     * @param center         Posição central da busca, opcional
     * @param radiusInMeters Raio da busca em metros
     * @param apiKey         Chave do Google Places
     * @param sessionToken   Token da sessão de auto complete, opcional
     */
    public GooglePlaceAutocompleteAdapter(Activity activity, LatLng center, int radiusInMeters, String apiKey, String sessionToken) {
        super(activity, GooglePlacePrediction.class);

        this.center = center;
        this.radiusInMeters = radiusInMeters;
        this.service = new GooglePlacePlainService(apiKey, sessionToken);
    }

    @Override
    protected List<GooglePlacePrediction> search(String text) {
        return service.search(text, center, radiusInMeters);
    }

    // Without the structured text the whole description is the title.
    @Override
    protected CharSequence title(GooglePlacePrediction item) {
        return item.getStructuredFormatting() != null ? item.getStructuredFormatting().getMainText() : item.getDescription();
    }

    @Override
    protected CharSequence subtitle(GooglePlacePrediction item) {
        return item.getStructuredFormatting() != null ? item.getStructuredFormatting().getSecondaryText() : "";
    }

    @Override
    protected CharSequence describe(GooglePlacePrediction item) {
        return item.getDescription();
    }
}
