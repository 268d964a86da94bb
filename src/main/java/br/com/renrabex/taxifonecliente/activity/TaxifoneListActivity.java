package br.com.renrabex.taxifonecliente.activity;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for screens built around one list, in the manner of ListActivity: the content view set by
 * the subclass holds a ListView with the id android.R.id.list.
 */
public class TaxifoneListActivity extends AppCompatActivity {

    private ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // A new content view brings its own list.
        listView = null;
    }

    public ListView getListView() {
        if (listView == null) {
            listView = findViewById(android.R.id.list);
        }
        return listView;
    }
}
