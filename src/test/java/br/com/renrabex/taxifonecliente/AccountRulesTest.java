/*
 * Calls AuthenticationService.saveRegistrationUserData and thereAreUserAndPasswordSaved directly
 * and reads back what they stored through PreferencesUtils. The replies they get are LoginResponse
 * objects that reply parses from XML. Robolectric supplies the Android context that the
 * preferences need. Each assertion reads the preference written by the call just before it, so the
 * calls inside a test must keep their order.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/**
 * The rules the account screens rest on: which registration replies leave a PIN to validate, the
 * account type, and the password stored for each kind of account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void aPinIsPendingOnlyForARealPin() throws Exception {
        // Each of these values counts as no PIN, so the call returns 2 rather than the pending
        // status 1. The value is passed as the assertion message, so a failure names the PIN that
        // caused it.
        for (String none : new String[] {"", "0", "0000"}) {
            assertEquals(none, 2, AuthenticationService.saveRegistrationUserData(new LoginRequest(), reply("<pin>" + none + "</pin>"), null));
        }
        // A real PIN returns 1, stores the PIN itself under pin, and sets account_status to that
        // same 1.
        assertEquals(1, AuthenticationService.saveRegistrationUserData(new LoginRequest(), reply("<pin>4821</pin>"), null));
        assertEquals("4821", PreferencesUtils.getString("pin"));
        assertEquals(1, PreferencesUtils.getInt("account_status"));
    }

    @Test
    public void aPersonalAccountWithACompanyCountsAsCorporate() throws Exception {
        // A companyid of 0 means no company, so a personal reply stays type 2. The second call
        // passes company id 3, which turns the same personal reply into type 1, corporate.
        AuthenticationService.saveRegistrationUserData(new LoginRequest(), reply("<account_type>personal</account_type><companyid>0</companyid>"), null);
        assertEquals(2, PreferencesUtils.getInt("account_type"));
        AuthenticationService.saveRegistrationUserData(new LoginRequest(), reply("<account_type>personal</account_type><companyid>3</companyid>"), null);
        assertEquals(1, PreferencesUtils.getInt("account_type"));
    }

    @Test
    public void storedPasswordIsTheNewOneOrTheFacebookId() throws Exception {
        // An update request carries both passwords, and the stored account keeps newPassword, not
        // the old one.
        LoginRequest update = new LoginRequest();
        update.setPassword("OLD");
        update.setNewPassword("NEW");
        AuthenticationService.saveRegistrationUserData(update, reply(""), null);
        assertEquals("NEW", PreferencesUtils.getObject("account", LoginRequest.class).getPassword());

        // A Facebook id passed as the third argument, on a request with no password, makes the
        // stored password fb- plus that id: 123 gives fb-123.
        AuthenticationService.saveRegistrationUserData(new LoginRequest(), reply(""), "123");
        assertEquals("fb-123", PreferencesUtils.getObject("account", LoginRequest.class).getPassword());
    }

    @Test
    public void credentialsCountAsSavedOnlyWithAPassword() {
        LoginRequest account = new LoginRequest();
        // Any non-empty password counts as saved. The same stored account with an empty string
        // does not.
        account.setPassword("71528F2AEEB65177972D");
        PreferencesUtils.setObject("account", account);
        assertTrue(new AuthenticationService().thereAreUserAndPasswordSaved());

        account.setPassword("");
        PreferencesUtils.setObject("account", account);
        assertFalse(new AuthenticationService().thereAreUserAndPasswordSaved());
    }

    private static LoginResponse reply(String elements) throws Exception {
        // Every reply starts with status 1 followed by the given elements, so reply("") is a bare
        // success with no PIN, account type or company.
        return new Persister().read(LoginResponse.class, "<response><status>1</status>" + elements + "</response>");
    }
}
