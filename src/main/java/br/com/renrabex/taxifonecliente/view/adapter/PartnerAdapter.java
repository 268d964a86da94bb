/*
 * Lists Partner entries in the fixed partner_list_row layout, with the name as title, the city as
 * detail and a phone block. Both the layout and the data list are fixed at construction. The phone
 * block collapses for partners with no phone, and because rows are recycled, both branches set its
 * visibility explicitly.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class PartnerAdapter extends ArrayAdapter<Partner> {
	
	private List<Partner> items;
 
    public PartnerAdapter(Context context, List<Partner> items) {
        super(context, R.layout.partner_list_row, items);
        this.items = items;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.partner_list_row, null);
        }
        
		Partner model = items.get(position);
        
		//Title
        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		titleTextView.setText(model.getName());
		
		//Detail
		TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
		detailTextView.setText(model.getCity());
		
		//Phone
		LinearLayout phoneLayout = (LinearLayout) convertView.findViewById(R.id.phoneLayout);
		// A null or empty phone removes the whole block with GONE, so it takes no space; the phone
		// TextView is left untouched and its old text stays hidden.
		if(StringUtils.isNullOrEmpty(model.getPhone())){
			phoneLayout.setVisibility(View.GONE);
		} else {
			// This is needed for recycled rows that an earlier partner without a phone had
			// collapsed.
			phoneLayout.setVisibility(View.VISIBLE);
			TextView phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
			phoneTextView.setText(model.getPhone());
		}
		
        return convertView;
    }
}
