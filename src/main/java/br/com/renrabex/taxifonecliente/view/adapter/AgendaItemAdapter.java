/*
 * Fills each agenda row, recycled or inflated from the caller's layout, with a status line and the
 * item's full address.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;

import java.util.List;

public class AgendaItemAdapter extends ArrayAdapter<AgendaItem> {

	private List<AgendaItem> items;
	private int textViewResourceId;

	public AgendaItemAdapter(Context context, int textViewResourceId, List<AgendaItem> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to reuse, so a new one is inflated without a
		// parent.
		if (convertView == null) {
			LayoutInflater layoutInflater;
			layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(this.textViewResourceId, null);
		}

		AgendaItem model = items.get(position);

		// Status
		TextView statusTextView = (TextView) convertView.findViewById(R.id.text_status_code);
		String statusCode = model.getStatusCode();
		// The formatted date is appended only when a schedule date exists, giving the status code,
		// then " - ", then the formatted date; otherwise the code is shown alone.
		if (model.getScheduleDate() != null) {
			statusCode += " - " + model.getScheduleDateFormated();
		}
		statusTextView.setText(statusCode);

		// Address
		TextView addressTextView = (TextView) convertView.findViewById(R.id.text_address);
		addressTextView.setText(model.getFullAddress());

		return convertView;
	}
}
