/*
 * Supplies Google Places autocomplete predictions to an auto-complete text field. The Filter from
 * getFilter runs getAutocomplete on the filter's worker thread, searching around a fixed centre
 * within a radius through GooglePlaceService. publishResults then swaps the new list in on the UI
 * thread. getCount, getItem and getView all read mResultList rather than ArrayAdapter's own
 * storage, so that list is what the dropdown shows.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.GooglePlaceService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class CustomPlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<AutocompletePrediction> {

    private static final String TAG = "CustomPlaceAutocompleteAdapter";

    /**
     * One shared bold span, passed to the prediction text getters so the parts that match the
     * query appear bold.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    Context mContext;
    Activity mActivity;
    private LatLng latLng;
    private Integer radiusInMeters;
    private AutocompleteFilter mPlaceFilter;
    /**
     * Starts empty and is replaced only by a non-empty filter result, so an empty search leaves
     * the previous predictions in place.
     */
    private ArrayList<AutocompletePrediction> mResultList;

    /**
     * Constructor
     *
     * @param context               Context
     * @param latLng                Posição central da busca
     * @param radiusInMeters        Raio da busca em metros
     * @param filter                Filtro das predições
     */
    public CustomPlaceAutocompleteAdapter(final Activity context, LatLng latLng, Integer radiusInMeters, AutocompleteFilter filter) {
        super(context, R.layout.place_list_item, R.id.text1);

        this.mContext = context.getApplicationContext();
        this.mActivity = context;
        this.latLng = latLng;
        this.radiusInMeters = radiusInMeters;
        this.mPlaceFilter = filter;

        mResultList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // Returns null for a position past the end of the current list instead of throwing.
        return mResultList != null && position < mResultList.size() ? mResultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or reuses the place_list_item row and fills text1 from getItem.
        // Both text views are then overwritten with the prediction's primary and secondary text.
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(R.id.text1);
        TextView textView2 = (TextView) row.findViewById(R.id.text2);

        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        textView2.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();

                // A null constraint, for example when the field is cleared, skips the search and
                // yields an empty result with a count of 0.
                if (constraint != null) {
                    filterData = getAutocomplete(constraint);
                }

                results.values = filterData;

                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;

                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Selecting a prediction writes an empty string into the text field instead of the
                // prediction's text.
                if (resultValue instanceof AutocompletePrediction) {
                    return "";
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };

        return filter;
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // A new service is built on each search with the key list from the current config
        // response. The search uses the centre and radius fixed at construction.
        GooglePlaceService googlePlaceService = new GooglePlaceService(Preferences.getConfigResponse().getPlaceAutocompleteKeyList());

        return googlePlaceService.autocompleteSearch(constraint.toString(), latLng, radiusInMeters);
    }

}
