package br.com.renrabex.taxifonecliente.payment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the payment tests share: the config the stand-in serves (with some settings changed), the signed-in user, waiting. */
final class PaymentTestSupport {

    private PaymentTestSupport() {
    }

    /** Points the app at the stand-in and stores its /config reply, with ConfigResponse fields (Java names) changed: name, value, ... */
    static ConfigResponse storeConfig(String... fieldsAndValues) throws Exception {
        Preferences.service.setHostsString("localhost");
        Preferences.service.setHostsPort("8887");
        ConfigResponse served = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());
        JsonObject json = new Gson().toJsonTree(served).getAsJsonObject();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            json.addProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        ConfigResponse config = new Gson().fromJson(json, ConfigResponse.class);
        new ConfigService().saveConfig(config);
        return config;
    }

    /** Signs the demo user in at the stand-in and stores its reply, as the start does. */
    static LoginResponse signIn() throws Exception {
        LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail("cliente@mail.example");
        request.setPassword(AuthenticationService.createPasswordHash("1234"));
        LoginResponse response = TaxifoneServiceClientFactory.create().loginSync(request);
        Preferences.user.setLoginResponse(response);
        PreferencesUtils.setObject("account", request);
        return response;
    }

    static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until the condition holds (background AsyncTasks finish meanwhile). */
    static void pumpUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            pump();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
