/*
 * Entry point for deep links: it takes the encoded query string of the incoming intent's data URI,
 * hands it to the ExternalLinkHandler to be saved, and then opens the splash screen through
 * ApplicationNavigator. It shows no screen of its own and always finishes in onCreate, whether the
 * link was handled, rejected as invalid or had no query at all.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.usecase.deeplink.ExternalLinkHandler;
import br.com.renrabex.taxifonecliente.usecase.deeplink.ExternalLinkManager;
import br.com.renrabex.taxifonecliente.usecase.deeplink.InvalidEncodedQueryString;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;

public class ExternalLinkHandlerActivity extends AppCompatActivity {

    private static final String TAG = "ExternalLinkHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Intents without data, or whose URI has no query, are ignored and the activity simply
        // closes.
        if (uri != null && uri.getEncodedQuery() != null) {
            externalLinkHandler(uri.getEncodedQuery());
        }
        finish();
    }

    private void externalLinkHandler(String encodedQuery) {
        ExternalLinkHandler handler = ExternalLinkManager.getExternalLinkHandler(this);
        try {
            // The raw, still-encoded query is passed on as it is. If the handler throws
            // InvalidEncodedQueryString, the splash screen is not opened and only the error toast
            // appears.
            handler.saveExternalParam(encodedQuery);
            new ApplicationNavigator(this).showSplashScreenFromExternalLink();
        } catch (InvalidEncodedQueryString exception) {
            Log.e(TAG, "Erro no momento de abrir o aplicativo através de um link externo (deep link)\n" + exception.getMessage());
            Toast.makeText(this, R.string.link_error_open_app, Toast.LENGTH_SHORT).show();
        }
    }
}
