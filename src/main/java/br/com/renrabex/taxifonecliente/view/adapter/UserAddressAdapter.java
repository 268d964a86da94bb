/*
 * Shows the user's TaxifoneAddress entries in rows inflated from a layout the caller gives, each
 * with a title and a subtitle. Favorites get their texts from computePlaceName and
 * computePlaceSubtitle, and all other types from getPlaceName and getPlaceSubtitle. Both texts are
 * set on every call, so recycled rows carry nothing over.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import java.util.List;

public class UserAddressAdapter extends ArrayAdapter<TaxifoneAddress> {
	
	private List<TaxifoneAddress> items;
    /**
     * This is the layout inflated for new rows; it is also passed to the superclass.
     */
    private int textViewResourceId;
 
    public UserAddressAdapter(Context context, int textViewResourceId, List<TaxifoneAddress> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(this.textViewResourceId, null); 
        }
        
		TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
		
        TaxifoneAddress model = items.get(position);
        
        // Calling equals on the constant keeps a null type from throwing and sends it to the else
        // branch.
        if(TaxifoneAddress.TYPE_FAVORITE.equals(model.getType())){
        	titleTextView.setText(model.computePlaceName());
    		detailTextView.setText(model.computePlaceSubtitle());
        } else {
        	titleTextView.setText(model.getPlaceName());
    		detailTextView.setText(model.getPlaceSubtitle());
        }
		
        return convertView;
    }
}
