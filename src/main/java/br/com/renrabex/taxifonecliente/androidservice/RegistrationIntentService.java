package br.com.renrabex.taxifonecliente.androidservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;

/**
 * Registro do aparelho no serviço de notificações; o token obtido vai junto no login.
 */
public class RegistrationIntentService extends IntentService {

    private static final String REGISTRATION_TOKEN_PREFS_KEY = "REGISTRATION_TOKEN";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public static String getRegistrationToken(Context context) {
        return PreferencesUtils.getString(REGISTRATION_TOKEN_PREFS_KEY);
    }
}
