package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.GooglePlacePlainService;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto complete de endereços pelo serviço web do Google Places, com uma chave e um token de sessão.
 */
public class GooglePlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<GooglePlacePrediction> {

    private final LatLng center;
    private final int radiusInMeters;
    private final GooglePlacePlainService service;
    private List<GooglePlacePrediction> resultList = new ArrayList<>();

    /**
     * @param activity       Activity
     * @param center         Posição central da busca, opcional
     * @param radiusInMeters Raio da busca em metros
     * @param apiKey         Chave do Google Places
     * @param sessionToken   Token da sessão de auto complete, opcional
     */
    public GooglePlaceAutocompleteAdapter(Activity activity, LatLng center, int radiusInMeters, String apiKey, String sessionToken) {
        super(activity, R.layout.place_list_item, R.id.text1);

        this.center = center;
        this.radiusInMeters = radiusInMeters;
        this.service = new GooglePlacePlainService(apiKey, sessionToken);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GooglePlacePrediction getItem(int position) {
        return position >= 0 && position < resultList.size() ? resultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        GooglePlacePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(R.id.text1);
        TextView textView2 = (TextView) row.findViewById(R.id.text2);

        // Without the structured text the whole description is the title.
        GooglePlacePrediction.StructuredFormatting formatting = item.getStructuredFormatting();
        textView1.setText(formatting != null ? formatting.getMainText() : item.getDescription());
        textView2.setText(formatting != null ? formatting.getSecondaryText() : "");

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                List<GooglePlacePrediction> filterData = constraint == null
                        ? new ArrayList<>()
                        : service.search(constraint.toString(), center, radiusInMeters);

                results.values = filterData;
                results.count = filterData.size();

                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                resultList = results != null && results.values != null
                        ? (List<GooglePlacePrediction>) results.values : new ArrayList<>();
                if (resultList.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof GooglePlacePrediction) {
                    return ((GooglePlacePrediction) resultValue).getDescription();
                }
                return super.convertResultToString(resultValue);
            }
        };
    }
}
