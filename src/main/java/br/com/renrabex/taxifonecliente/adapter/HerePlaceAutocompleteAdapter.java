package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.HerePlaceAutosuggestService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Auto complete de endereços pelo autosuggest do HERE, com a chave de geocode HERE da configuração.
 */
public class HerePlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<HereAutoSuggestResultItem> {

    private final LatLng origin;
    private final int radius;
    private final HerePlaceAutosuggestService service;
    private List<HereAutoSuggestResultItem> resultList = new ArrayList<>();

    /**
     * @param activity Activity
     * @param origin   Posição central da busca, opcional
     * @param radius   Raio da busca em metros
     */
    public HerePlaceAutocompleteAdapter(Activity activity, LatLng origin, int radius) {
        super(activity, R.layout.place_list_item, R.id.text1);

        this.origin = origin;
        this.radius = radius;
        this.service = new HerePlaceAutosuggestService(
                Collections.singletonList(Preferences.getConfigResponse().getGeocodeKeyHere()));
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public HereAutoSuggestResultItem getItem(int position) {
        return position >= 0 && position < resultList.size() ? resultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        HereAutoSuggestResultItem item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(R.id.text1);
        TextView textView2 = (TextView) row.findViewById(R.id.text2);

        textView1.setText(item.getTitle());
        textView2.setText(item.getVicinityNormalized());

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                List<HereAutoSuggestResultItem> filterData = constraint == null
                        ? new ArrayList<>()
                        : service.search(constraint.toString(), origin, radius);

                results.values = filterData;
                results.count = filterData.size();

                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                resultList = results != null && results.values != null
                        ? (List<HereAutoSuggestResultItem>) results.values : new ArrayList<>();
                if (resultList.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof HereAutoSuggestResultItem) {
                    return ((HereAutoSuggestResultItem) resultValue).getTitle();
                }
                return super.convertResultToString(resultValue);
            }
        };
    }
}
