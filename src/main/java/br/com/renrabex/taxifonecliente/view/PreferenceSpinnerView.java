/*
 * A preference row whose String value is chosen from a Spinner, with a blank entry at index 0
 * standing for no choice. setItems must run before setValue is given a non-null value, since that
 * path reads the spinner's adapter.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSpinnerView extends PreferenceView<String> {

    private TextView titleTextView;
    private Spinner spinner;

    public PreferenceSpinnerView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.preference_spinner_view, this);

        titleTextView = findViewById(R.id.titleTextView);
        spinner = findViewById(R.id.spinner);
    }

    @Override
    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    public void setItems(List<String> itemList) {
        List<CharSequence> itemList2 = new ArrayList<>(itemList);
        // The blank entry at position 0 is what setValue(null) selects, and getValue returns ""
        // while it is chosen.
        itemList2.add(0, "");
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, itemList2.toArray(new String[]{}));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(adapter);
    }

    @Override
    public String getValue() {
        return (String) this.spinner.getSelectedItem();
    }

    @Override
    public void setValue(String value) {
        if (value == null) {
            this.spinner.setSelection(0);
        } else {
            Adapter adapter = this.spinner.getAdapter();
            // Linear search with equals: the first match wins, and a value not in the list leaves
            // the current selection unchanged.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((String) adapter.getItem(i)).equals(value)) {
                    spinner.setSelection(i);
                    break;
                }

            }
        }
    }
}
