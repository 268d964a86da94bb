/*
 * Checks the pieces the start sequence relies on, one at a time: the password hash, Simple XML
 * parsing of login replies, PropertiesUpdater's choice of whether to fetch, and the
 * PreferencesUtils reads and writes. The properties test swaps HttpRequest's connection factory
 * for one that always opens a connection to a closed port, so any fetch fails with an exception.
 * Because the factory is static, restoreConnections puts back the default after each test so later
 * tests connect normally.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.PropertiesUpdater;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.SerializationUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/**
 * The rules the start rests on: the stored password hash, the login reply's statuses, when the
 * properties file is fetched, and the preferences the chain reads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @After
    public void restoreConnections() {
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
    }

    @Test
    public void passwordHashIsSha1CutTo20UpperCaseAndEmptyForEmpty() {
        // The hash is 20 upper-case hexadecimal characters. An empty password gives an empty
        // string, not a hash.
        assertEquals("71528F2AEEB65177972D", AuthenticationService.createPasswordHash("1234"));
        assertEquals("", AuthenticationService.createPasswordHash(""));
    }

    @Test
    public void loginReplyStatuses() throws Exception {
        // Status 1 means success, status 2 means a PIN not yet validated and carries the PIN, and
        // status 0 is neither and carries an error text.
        LoginResponse ok = read("<response><status>1</status><account_type>corporate</account_type><companyid>3</companyid></response>");
        assertTrue(ok.isStatusSuccess());
        assertFalse(ok.isStatusPinNotValidated());
        assertTrue(ok.isAccountTypeCorporate());

        // The unknown extra element must not make parsing fail.
        LoginResponse pin = read("<response><status>2</status><pin>4821</pin><extra>ignored</extra></response>");
        assertFalse(pin.isStatusSuccess());
        assertTrue(pin.isStatusPinNotValidated());
        assertEquals("4821", pin.getPin());

        LoginResponse wrong = read("<response><status>0</status><error>E-mail ou senha inválidos.</error></response>");
        assertFalse(wrong.isStatusSuccess() || wrong.isStatusPinNotValidated());
        assertEquals("E-mail ou senha inválidos.", wrong.getError());
    }

    @Test
    public void propertiesAreFetchedOnlyWithoutHostOrOnNewVersion() {
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws java.io.IOException {
                return (HttpURLConnection) new URL("http://localhost:1/").openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
                return create(url);
            }
        });
        String version = TaxifoneClientApplication.getVersionNameWithoutDots();
        Preferences.service.setHostsCurrentHost("localhost");
        // Saves a properties file for the current version while a current host is set, which is
        // the state in which no fetch is expected.
        new PropertiesUpdater("0001", version, RuntimeEnvironment.getApplication()).save(new java.util.Properties());

        // The same version does not fetch, so no exception is thrown. A different version fetches,
        // reaches the closed port and throws.
        new PropertiesUpdater("0001", version, RuntimeEnvironment.getApplication()).updateIfNeeded();
        try {
            new PropertiesUpdater("0001", version + "1", RuntimeEnvironment.getApplication()).updateIfNeeded();
            fail("a new version fetches the properties file");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void preferencesReadEmptyForMissingAndKeepSerializedLists() throws Exception {
        // A missing key reads as an empty string rather than null, and contains tells absent keys
        // apart.
        assertEquals("", PreferencesUtils.getString("pin"));
        assertFalse(PreferencesUtils.contains("savedCreditCards"));

        // The list is stored as a serialized string, and readSerialized returns an equal list.
        PreferencesUtils.setString("savedCreditCards", SerializationUtils.toString(new ArrayList<>(Arrays.asList("a", "b"))));
        assertTrue(PreferencesUtils.contains("savedCreditCards"));
        assertEquals(Arrays.asList("a", "b"), PreferencesUtils.readSerialized("savedCreditCards"));
    }

    private static LoginResponse read(String xml) throws Exception {
        return new Persister().read(LoginResponse.class, xml);
    }
}
