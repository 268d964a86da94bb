/*
 * Gets a push registration token in the background and keeps it in preferences. A login can then
 * read it back through getRegistrationToken without touching the network.
 */
package br.com.renrabex.taxifonecliente.androidservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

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
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A blocking call, allowed here because onHandleIntent runs on the IntentService
            // worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // Only a successful call writes the token; on failure the log records the error and
            // any earlier token stays stored.
            PreferencesUtils.setString(REGISTRATION_TOKEN_PREFS_KEY, token);
        } catch (Exception e) {
            Log.e("RegistrationIntentService", "erro ao registrar o aparelho", e);
        }
    }

    public static String getRegistrationToken(Context context) {
        // Returns the token stored by the last successful registration.
        return PreferencesUtils.getString(REGISTRATION_TOKEN_PREFS_KEY);
    }
}
