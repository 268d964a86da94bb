/*
 * Fills a Spinner with options through a simple ArrayAdapter and selects an option by value.
 * setspinnerOption reads back the adapter that setspinnerOptionList installs, so the list must be
 * set first.
 */
package br.com.renrabex.taxifonecliente.util;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerOptionBinding {
    public static void setspinnerOptionList(Spinner spinner, List optionList) {
        // Null or empty lists become an empty list, so the spinner still gets an adapter.
        List list = LangUtil.isNullOrEmpty(optionList) ? new ArrayList() : optionList;

        ArrayAdapter adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void setspinnerOption(Spinner spinner, Object value) {
        // The cast requires an ArrayAdapter; if no adapter is set yet, the call does nothing.
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();

        if (adapter == null) {
            return;
        }

        // A value with no equal item leaves the selection unchanged; a null value selects the
        // first item when one exists and is not null.
        if (value != null) {
            for (int i = 0 ; i < adapter.getCount() ; i ++) {
                Object o = adapter.getItem(i);
                // Matching uses equals, so an equal but distinct object selects the same option.
                if (o != null && o.equals(value)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        } else if (!adapter.isEmpty() && adapter.getItem(0) != null) {
            spinner.setSelection(0);
        }
    }
}
