/*
 * Lazily creates one process-wide ExternalLinkHandler backed by the private "external_prefs"
 * preferences file. The method is synchronized, so concurrent first calls build a single instance.
 * Only the Context of the first call is used, and later ones are ignored.
 */
package br.com.renrabex.taxifonecliente.usecase.deeplink;

import android.content.Context;
import android.content.SharedPreferences;

public class ExternalLinkManager {

    private static final String EXTERNAL_LINK_PREFS = "external_prefs";

    private static ExternalLinkHandler externalLinkHandler;

    public static synchronized ExternalLinkHandler getExternalLinkHandler(Context context) {
        if (externalLinkHandler == null) {
            externalLinkHandler = new ExternalLinkHandler(createExternalLinkSharedPreferences(context));
        }
        return externalLinkHandler;
    }

    private static SharedPreferences createExternalLinkSharedPreferences(Context context) {
        return context.getSharedPreferences(EXTERNAL_LINK_PREFS, Context.MODE_PRIVATE);
    }

}
