/*
 * Check-box row of the preferences screen. The constructor inflates preference_checkbox_view into
 * this layout, and init looks up the title text and the check box once. The Boolean value maps
 * straight to the box's checked state. setTitle, getValue and setValue all use the views that init
 * found, so init has to run first, which the constructor does before returning.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

public class PreferenceCheckBoxView extends PreferenceView<Boolean> {

    private TextView titleTextView;
    private CheckBox checkBox;

    public PreferenceCheckBoxView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.preference_checkbox_view, this);

        titleTextView = findViewById(R.id.titleTextView);
        checkBox = findViewById(R.id.checkBox);
    }

    /**
     * Without a separate title view in the layout, the title is the check box's own label.
     */
    @Override
    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        } else {
            checkBox.setText(title);
        }
    }

    @Override
    public Boolean getValue() {
        return checkBox.isChecked();
    }

    /**
     * Null unchecks the box.
     */
    @Override
    public void setValue(Boolean value) {
        checkBox.setChecked(value != null && value);
    }
}
