package br.com.renrabex.taxifonecliente.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A ride preference shown as a row of the preferences screen: the key names the preference in the
 * request, and each subclass shows the title and edits a value of its own type.
 */
public abstract class PreferenceView<T> extends LinearLayout {

    private String key;

    public PreferenceView(Context context) {
        super(context);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public abstract void setTitle(String title);

    public abstract T getValue();

    public abstract void setValue(T value);
}
