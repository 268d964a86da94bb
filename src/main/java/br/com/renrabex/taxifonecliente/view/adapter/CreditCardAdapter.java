package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;

import java.util.List;

/**
 * Adapter for the saved credit cards in a caller-supplied row layout: the alias as the title and
 * the expiration date as the detail. The row's check box is left to the list's click handling.
 */
public class CreditCardAdapter extends ArrayAdapter<CreditCardValues> {

    private List<CreditCardValues> items;
    private int textViewResourceId;

    public CreditCardAdapter(Context context, int textViewResourceId, List<CreditCardValues> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.textViewResourceId, parent, false);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
        TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);

        CreditCardValues model = items.get(position);

        if (titleTextView != null) {
            titleTextView.setText(model.getAlias());
        }
        if (detailTextView != null) {
            detailTextView.setText(model.getExpirationDate());
        }

        return convertView;
    }
}
