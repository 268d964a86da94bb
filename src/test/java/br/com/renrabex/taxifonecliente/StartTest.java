/*
 * Launches SplashScreenActivity under Robolectric and follows the start sequence until it asks for
 * the next activity. Along the way it fetches the config, records the chosen host and, if an
 * account is stored, signs in with it. Tests seed the "account" preference before launch. The
 * helper then alternates advancing the main looper with short real sleeps, so background network
 * work can post its results, and returns the first started Intent. The server-down test swaps the
 * static HTTP connection factory, which restoreConnections resets after each test.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, from the launcher activity, against the stand-in dispatch server of stubs/ (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void restoreConnections() {
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
    }

    @Test
    public void firstLaunchFetchesConfigAndAsksForLoginScreen() {
        Intent next = launchAndWaitForNextScreen();

        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Preferences.getConfigResponse());
        // The host chosen during the start is stored as the current host.
        assertEquals("localhost", Preferences.service.getHostsCurrentHost());
    }

    @Test
    public void storedAccountSignsInAndAsksForMapScreen() {
        // The password is stored as its hash, the form the start sends when it signs in on its
        // own.
        storeAccount("cliente@mail.example", "1234");

        Intent next = launchAndWaitForNextScreen();

        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cliente Exemplo", Preferences.user.getLoginResponse().getName());
        // The mobile number read back from the stored account is one this test never set, so the
        // sign-in must have written it.
        assertEquals("5514900000000", PreferencesUtils.getObject("account", LoginRequest.class).getMobile());
    }

    @Test
    public void wrongStoredPasswordAsksForLoginScreen() {
        storeAccount("cliente@mail.example", "errada");

        Intent next = launchAndWaitForNextScreen();

        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedOutAccountWithPasswordAsksForLoginScreen() {
        // a sign-out keeps the mobile and drops e-mail and password; this account has a password on the server
        LoginRequest account = new LoginRequest();
        account.setMobile("5514900000000");
        PreferencesUtils.setObject("account", account);

        Intent next = launchAndWaitForNextScreen();

        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serverDownShowsRetryDialog() {
        // nothing answers: the properties file and the dispatch host both point at a closed port
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws java.io.IOException {
                return (HttpURLConnection) new URL("http://localhost:1/").openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
                return create(url);
            }
        });
        // The dispatch host list and port point at the same closed port, so the config fetch
        // cannot reach a server either.
        Preferences.service.setHostsString("localhost");
        Preferences.service.setHostsPort("1");

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Dialog dialog = null;
        // Polls the same way as launchAndWaitForNextScreen, but for a dialog, for up to 300
        // rounds.
        for (int i = 0; i < 300 && dialog == null; i++) {
            pump();
            dialog = ShadowDialog.getLatestDialog();
        }

        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.config_try_again), message.getText().toString());
    }

    private static void storeAccount(String email, String password) {
        LoginRequest account = new LoginRequest();
        account.setEmail(email);
        // The hash is stored rather than the plain password, matching what the start sends to the
        // server.
        account.setPassword(AuthenticationService.createPasswordHash(password));
        PreferencesUtils.setObject("account", account);
    }

    private static Intent launchAndWaitForNextScreen() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Each round sleeps 50 ms of real time, so the wait lasts at least 15 seconds before it
        // gives up.
        for (int i = 0; i < 300; i++) {
            pump();
            // The call takes the next started Intent from the queue and returns null while nothing
            // has been started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("the start asked for no screen");
    }

    private static void pump() {
        // idleFor moves the main looper's clock forward 100 ms and runs the tasks that fall due.
        // The real sleep gives background threads time to finish their network calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so that the test fails instead of continuing with
            // half-pumped state.
            throw new RuntimeException(e);
        }
    }
}
