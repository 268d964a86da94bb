/*
 * Backs a place autocomplete dropdown. Filter.performFiltering calls the subclass's search on the
 * filter's worker thread, and publishResults swaps the whole result list on the main thread.
 * getCount, getItem and getView then read that list. Each row shows title and subtitle, and a
 * chosen item is turned into field text by describe.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto complete de endereços por um serviço web (Google Places, HERE): guarda as predições da última
 * busca e as mostra com título e subtítulo; cada subclasse busca e descreve as suas.
 */
public abstract class WebPlaceAutocompleteAdapter<T> extends AddressPlaceSearchAdapter<T> {

    /**
     * Needed because generics are erased at runtime; convertResultToString uses this class to
     * check the Object it receives.
     */
    private final Class<T> itemType;
    /**
     * Never modified; each publishResults swaps in a new list.
     */
    private List<T> resultList = new ArrayList<>();

    protected WebPlaceAutocompleteAdapter(Activity activity, Class<T> itemType) {
        super(activity, R.layout.place_list_item, R.id.text1);
        this.itemType = itemType;
    }

    /** Predições do texto digitado; roda fora da thread principal. */
    protected abstract List<T> search(String text);

    protected abstract CharSequence title(T item);

    protected abstract CharSequence subtitle(T item);

    /** O texto que o campo recebe quando a predição é escolhida. */
    protected abstract CharSequence describe(T item);

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public T getItem(int position) {
        // Positions outside the current list return null instead of throwing an exception.
        return position >= 0 && position < resultList.size() ? resultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter supplies the row; only text1 and text2 are then filled in from the
        // item.
        View row = super.getView(position, convertView, parent);

        T item = getItem(position);

        ((TextView) row.findViewById(R.id.text1)).setText(title(item));
        ((TextView) row.findViewById(R.id.text2)).setText(subtitle(item));

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint, for example a cleared field, gives an empty list without
                // calling the service.
                List<T> filterData = constraint == null ? new ArrayList<>() : search(constraint.toString());

                results.values = filterData;
                results.count = filterData.size();

                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results become an empty list, so getCount never sees null.
                resultList = results != null && results.values != null ? (List<T>) results.values : new ArrayList<>();
                if (resultList.isEmpty()) {
                    // An empty result invalidates the data instead of reporting a change, so
                    // observers treat the list as gone.
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Items of another type fall back to Filter's default conversion.
                if (itemType.isInstance(resultValue)) {
                    return describe(itemType.cast(resultValue));
                }
                return super.convertResultToString(resultValue);
            }
        };
    }
}
