/*
 * Shows PointOfInterest entries as rows with the name as title and an optional description below
 * it. A missing description collapses the detail view and a present one restores it, so recycled
 * rows keep no state from a previous item. The fields name and descr are read directly.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class PointOfInteresAdapter extends ArrayAdapter<PointOfInterest> {
	
	private List<PointOfInterest> items;
 
    public PointOfInteresAdapter(Context context, List<PointOfInterest> items) {
        super(context, R.layout.title_list_row, items);
        this.items = items;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null){
            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.address_select_row, null);
        }
        
        PointOfInterest model = items.get(position);
        
		//Title
        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		titleTextView.setText(model.name);
		
		//Detail
		TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
		String desc = model.descr;
		// For a null or empty description the text is cleared and the view set to GONE, so the
		// title stands alone without a blank second line.
		if(StringUtils.isNullOrEmpty(desc)){
			detailTextView.setText("");
			detailTextView.setVisibility(View.GONE);
		} else {
			detailTextView.setText(desc);
			detailTextView.setVisibility(View.VISIBLE);
		}
		
        return convertView;
    }
}
