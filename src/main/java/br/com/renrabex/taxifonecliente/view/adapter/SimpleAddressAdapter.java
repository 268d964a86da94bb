/*
 * Turns android.location.Address results into title and detail rows, picking which address parts
 * form the title from what each Address carries. Formatting of streets and descriptions is
 * delegated to AddressService. An empty detail hides the second line so single-line rows stay
 * compact.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class SimpleAddressAdapter extends ArrayAdapter<android.location.Address> {
	
	private List<Address> items;
 
    public SimpleAddressAdapter(Context context, List<Address> items) {
        super(context, R.layout.address_select_row, items);
        this.items = items;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.address_select_row, null);
        }
        
        Address address = items.get(position);
        
        String title = "";
        String detail = "";
        
        //Title
        if(!StringUtils.isNullOrEmpty(address.getFeatureName())){
        	title = address.getFeatureName();
        	detail = AddressService.formatStreetAndNumber(address);
        } else if(!StringUtils.isNullOrEmpty(address.getThoroughfare()) &&
    		address.getExtras() != null &&
    		!StringUtils.isNullOrEmpty(address.getExtras().getString("description"))){
        	
        	// The second case needs a street name and a non-empty "description" string in the
        	// extras; the getExtras null check guards the getString call.
        	title = address.getThoroughfare();
        	detail = AddressService.getAddressDescription(address);
        	
        } else {
        	// This is the fallback when neither case holds: street and number form the title, and
        	// the remaining parts from formatWithoutStreet form the detail.
        	title = AddressService.formatStreetAndNumber(address);
        	detail = AddressService.formatWithoutStreet(address);
        }
        
        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		titleTextView.setText(title);
		
		//Detail
		TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
		if(StringUtils.isNullOrEmpty(detail)){
			detailTextView.setText("");
			detailTextView.setVisibility(View.GONE);
		} else {
			detailTextView.setText(detail);
			detailTextView.setVisibility(View.VISIBLE);
		}
		
        return convertView;
    }
}
