/*
 * Renders Address rows with the feature name as title and a comma-joined street and house number
 * as detail. When there is no feature name, the joined street text takes the title's place. The
 * title_detail_list_row layout is used both for the superclass and for inflation.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TitleDetailAddressAdapter extends ArrayAdapter<Address> {
	
	private List<Address> items;
 
    public TitleDetailAddressAdapter(Context context, List<Address> items) {
        super(context, R.layout.title_detail_list_row, items);
        this.items = items;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.title_detail_list_row, null);
        }
        
        Address address = items.get(position);
        
        String title = address.getFeatureName();
        
        // Only non-empty parts are collected, so the join never yields stray separators:
        // thoroughfare "Rua A" with subThoroughfare "100" gives "Rua A, 100", the street alone
        // gives "Rua A", and neither gives an empty string.
        ArrayList<String> arrayList = new ArrayList<String>();
        
        if(!StringUtils.isNullOrEmpty(address.getThoroughfare())){
        	arrayList.add(address.getThoroughfare());
        }
        
        if(!StringUtils.isNullOrEmpty(address.getSubThoroughfare())){
        	arrayList.add(address.getSubThoroughfare());
        }
        
        String detail = TextUtils.join(", ", arrayList);
        
        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
        TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
        
        // Without a feature name the detail text is used as the title, so when it is non-empty it
        // then appears in both views.
        if(StringUtils.isNullOrEmpty(title)){
        	titleTextView.setText(detail);
        } else {
        	titleTextView.setText(title);
        }
		
		//Detail
		if(StringUtils.isNullOrEmpty(detail)){
			detailTextView.setVisibility(View.GONE);
		} else {
			detailTextView.setText(detail);
			detailTextView.setVisibility(View.VISIBLE);
		}
		
        return convertView;
    }
}
