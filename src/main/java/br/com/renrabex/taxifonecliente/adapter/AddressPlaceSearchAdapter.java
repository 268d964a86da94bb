package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

/**
 * Base para os adapters customizados para auto complete de busca de endereço em diferentes places service
 */
public abstract class AddressPlaceSearchAdapter<R> extends ArrayAdapter<R> implements Filterable {

    public AddressPlaceSearchAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource,  textViewResourceId);
    }
}
