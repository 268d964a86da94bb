/*
 * Renders each TaxifoneAddress as a list row, inflated from a layout the caller chooses, filling a
 * title, a detail text and, when enabled, a type icon. Rows are recycled through convertView, so
 * getView sets each view it uses on every call instead of relying on the layout defaults. The
 * showIcons flag is fixed at construction and applies to every row.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import java.util.List;

public class AddressSelectAdapter extends ArrayAdapter<TaxifoneAddress> {
	
	/**
	 * This is the same list handed to the superclass; getView reads from it by position, so
	 * positions must stay within its size.
	 */
	private List<TaxifoneAddress> items;
    private int textViewResourceId;
    private boolean showIcons;
 
    public AddressSelectAdapter(Context context, int textViewResourceId, List<TaxifoneAddress> items, boolean showIcons) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
        this.showIcons = showIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(this.textViewResourceId, null); 
        }
        
        TaxifoneAddress model = items.get(position);
        
        //Icons
        if(this.showIcons) {
	        ImageView img = (ImageView) convertView.findViewById(R.id.iconImageView);
	        // The layout may have no iconImageView; then the icon step is skipped and only the two
	        // texts are filled.
	        if(img != null){
	        	if(TaxifoneAddress.TYPE_FAVORITE.equals(model.getType())){
	        		img.setVisibility(View.VISIBLE);
	        		img.setImageResource(R.drawable.ic_favorite_48px);
	        	} else if (TaxifoneAddress.TYPE_RECENT.equals(model.getType())) {
	        		img.setVisibility(View.VISIBLE);
	        		img.setImageResource(R.drawable.ic_watch_later_48px);
	        	}
	        	else {
	        		// Any other type hides the icon but keeps its space, so titles stay aligned,
	        		// and a recycled row that showed an icon is cleared here.
	        		img.setVisibility(View.INVISIBLE);
	        	}
	        }
        }

		//Title
        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		titleTextView.setText(model.getPlaceName());
		
		//Detail
		TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
		detailTextView.setText(model.getPlaceSubtitle());
		
        return convertView;
    }
}
