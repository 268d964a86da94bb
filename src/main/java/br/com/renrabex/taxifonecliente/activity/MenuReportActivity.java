package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.MenuReportResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

/**
 * Relatório do menu lateral (item shown when the config names one).
 */
public class MenuReportActivity extends ConfigTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_report_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // the drawer labels the item with the config's text; the screen takes the same title
        setTitle(LangUtil.valueOrElse(Preferences.getConfigResponse().getMenuReport(), getString(R.string.menu_report_title)));

        final TextView messageTextView = findViewById(R.id.messageTextView);
        new ProgressDialogAsyncTask<MenuReportResponse>(this, getString(R.string.loading)) {
            @Override
            protected MenuReportResponse doInBackground() throws Exception {
                return TaxifoneServiceClientFactory.create().menuReport();
            }

            @Override
            protected void onSuccess(MenuReportResponse response) {
                if (response == null || !response.isStatusSuccess()) {
                    messageTextView.setText(response == null ? getString(R.string.msg_service_unavailable)
                            : LangUtil.valueOrElse(response.getError(), getString(R.string.msg_service_unavailable)));
                } else {
                    messageTextView.setText(Html.fromHtml(response.getMsg()));
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
