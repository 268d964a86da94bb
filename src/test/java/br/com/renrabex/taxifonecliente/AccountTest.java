/*
 * Drives the account screens end to end under Robolectric. Each test starts from the splash or a
 * built activity, types and clicks in real views, then checks which activity is asked for next and
 * what PreferencesUtils holds. TaxifoneServiceClientFactory talks to the dispatch server directly,
 * both to prepare accounts and to check the outcome of each flow. Server calls finish on other
 * threads, so every wait goes through pump, which advances the main looper and sleeps;
 * waitForNextScreen and the bounded loops repeat it. E-mails, ids and mobiles are built from
 * System.nanoTime, so repeated runs register fresh accounts instead of reusing earlier ones.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.activity.CorporateLoginActivity;
import br.com.renrabex.taxifonecliente.activity.ForgotPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.MigrateUserPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.MigrateUserPhoneActivity;
import br.com.renrabex.taxifonecliente.activity.PinValidationActivity;
import br.com.renrabex.taxifonecliente.activity.SetPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.fragment.CorporateSignupFragment;
import br.com.renrabex.taxifonecliente.home.MapScreenTest;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;

import com.facebook.login.LoginManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the app's start, against the stand-in dispatch server of stubs/ (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signInOnLoginTabAsksForMapScreen() {
        // openLoginScreen reaches the tabs only because no account is stored yet, and its closing
        // pump has already attached the tab fragments.
        LoginTabsActivity tabs = openLoginScreen();
        View login = fragment(tabs, LoginFragment.class);

        // These credentials must match an account the server already knows, and its reply supplies
        // the name checked below.
        type(login, R.id.emailEditText, "cliente@mail.example");
        type(login, R.id.passwordEditText, "1234");
        login.findViewById(R.id.authenticateButton).performClick();

        // Only the request to start MapActivity is checked: Robolectric records the intent without
        // running the map screen.
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        assertEquals("Cliente Exemplo", PreferencesUtils.getObject("account", LoginRequest.class).getName());
        // 2 is the personal account type, the one AccountRulesTest gets for a reply without a
        // company.
        assertEquals(2, PreferencesUtils.getInt("account_type"));
    }

    @Test
    public void signInFormRefusesBadEmailAndShowsServerErrorForWrongPassword() {
        LoginTabsActivity tabs = openLoginScreen();
        View login = fragment(tabs, LoginFragment.class);
        String invalid = tabs.getString(R.string.email_invalid);

        // An empty e-mail is refused on the device with email_required before any request is sent,
        // and dialogMessage reads that dialog and dismisses it.
        type(login, R.id.emailEditText, "");
        login.findViewById(R.id.authenticateButton).performClick();
        assertEquals(tabs.getString(R.string.email_required), dialogMessage());

        type(login, R.id.emailEditText, "cliente@mail");
        login.findViewById(R.id.authenticateButton).performClick();
        assertEquals(invalid, dialogMessage());

        // A well-formed e-mail with a wrong password reaches the server. Its error comes back as a
        // toast, so the loop pumps until a toast appears, for at most 100 pumps.
        type(login, R.id.emailEditText, "cliente@mail.example");
        type(login, R.id.passwordEditText, "errada");
        login.findViewById(R.id.authenticateButton).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            pump();
        }
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in asks for no screen, so no started activity is recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signupTabRegistersValidatesPinAndAsksForMapScreen() throws Exception {
        LoginTabsActivity tabs = openLoginScreen();
        // showTab moves the pager to the sign-up page, and the pump lets its fragment attach
        // before fragment looks it up.
        tabs.showTab("signup");
        pump();
        View signup = fragment(tabs, SignupFragment.class);
        // The nanoTime suffix gives each run an e-mail the server has not registered.
        String email = "novo" + System.nanoTime() + "@mail.example";

        type(signup, R.id.mobilePosfixEditText, "11911112222");
        type(signup, R.id.text_name, "Novo Cliente");
        ((RadioButton) signup.findViewById(R.id.femaleRadioButton)).setChecked(true);
        type(signup, R.id.text_email, email);
        type(signup, R.id.passwordEditText, "abcd");
        // abce differs from abcd, so the first click stops at password_confirmation_incorrect
        // before anything is sent.
        type(signup, R.id.passwordConfirmationEditText, "abce");
        signup.findViewById(R.id.btnRegistry).performClick();
        assertEquals(tabs.getString(R.string.password_confirmation_incorrect), dialogMessage());
        type(signup, R.id.passwordConfirmationEditText, "abcd");
        signup.findViewById(R.id.btnRegistry).performClick();
        // The PIN layout becomes visible after the server answers the registration, so the loop
        // waits for that, for at most 100 pumps.
        for (int i = 0; i < 100 && signup.findViewById(R.id.pinLayout).getVisibility() != View.VISIBLE; i++) {
            pump();
        }
        assertEquals(View.VISIBLE, signup.findViewById(R.id.pinLayout).getVisibility());
        // saveRegistrationUserData stored the PIN from the reply under pin, so the test reads the
        // right code from preferences; it has 4 digits.
        String pin = PreferencesUtils.getString("pin");
        assertEquals(4, pin.length());

        // Picks a PIN that is sure to be wrong: 2222 when the real one is 1111, otherwise 1111.
        type(signup, R.id.text_pin_code, pin.equals("1111") ? "2222" : "1111");
        signup.findViewById(R.id.btnValidatePin).performClick();
        // The wrong PIN raises pin_error without waiting on the server, so the single pump inside
        // dialogMessage is enough.
        assertEquals(tabs.getString(R.string.pin_error), dialogMessage());

        type(signup, R.id.text_pin_code, pin);
        signup.findViewById(R.id.btnValidatePin).performClick();

        // The right PIN asks for the map and sets account_status to 2, and the server afterwards
        // accepts a sign-in with the chosen password abcd.
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        assertEquals(2, PreferencesUtils.getInt("account_status"));
        assertTrue(login(email, "abcd").isStatusSuccess());
    }

    @Test
    public void startWithPinPendingOpensPinValidationThenMap() throws Exception {
        // storedPendingAccount leaves account_status at 1, so the splash sends the user to PIN
        // validation rather than to the map.
        LoginRequest registry = storedPendingAccount();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals(PinValidationActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built from the recorded intent, so it gets the same extras the splash
        // gave it.
        Activity pinScreen = Robolectric.buildActivity(PinValidationActivity.class, next).setup().get();
        type(pinScreen.getWindow().getDecorView(), R.id.text_pin_code, PreferencesUtils.getString("pin"));
        pinScreen.findViewById(R.id.btnValidatePin).performClick();
        // This screen ends by finishing with RESULT_OK rather than by asking for another screen,
        // so the loop polls isFinishing.
        for (int i = 0; i < 100 && !pinScreen.isFinishing(); i++) {
            pump();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
        // The server now accepts 4321, the password storedPendingAccount registered.
        assertTrue(login(registry.getEmail(), "4321").isStatusSuccess());
    }

    @Test
    public void corporateSignInConfirmsDataAndAsksForMapScreen() throws Exception {
        // A corporate account with no password yet; the confirmation screen below sets one.
        String companyId = newCorporateAccount(null).getCompanyid();

        // Runs the splash through to the login tabs first; LoginActivity is then built on its own
        // to reach its corporate button.
        openLoginScreen();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.corporateRegistryButton).performClick();
        // Opening the corporate screen needs no server reply, so the intent is read at once,
        // without pumping.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CorporateLoginActivity.class.getName(), next.getComponent().getClassName());

        Activity corporate = Robolectric.buildActivity(CorporateLoginActivity.class, next).setup().get();
        View root = corporate.getWindow().getDecorView();
        type(root, R.id.companyIdEditText, companyId);
        // RE 1 is the registration that newCorporateAccount gave the account.
        type(root, R.id.reEditText, "1");
        corporate.findViewById(R.id.validateButton).performClick();
        next = waitForNextScreen();
        assertEquals(ConfirmCorporateRegistryDataActivity.class.getName(), next.getComponent().getClassName());

        Activity confirm = Robolectric.buildActivity(ConfirmCorporateRegistryDataActivity.class, next).setup().get();
        root = confirm.getWindow().getDecorView();
        // The confirmation screen comes filled from the server's record: here, the name the
        // account was registered with.
        assertEquals("Usuário Corporativo", ((TextView) root.findViewById(R.id.nameEditText)).getText().toString());
        // Sets the password corp1, after a mismatched try that is refused first.
        savePasswordAfterAMismatchedConfirmation(confirm, "corp1");

        // the map, and the home screen that the login screen opens once told that the sign-in is done
        assertEquals(HomeActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // waitForNextScreen already took the HomeActivity intent off the queue, so this read
        // returns the one recorded after it, the map.
        assertEquals(MapActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // 1 is the corporate account type, and the stored account keeps the company id.
        assertEquals(1, PreferencesUtils.getInt("account_type"));
        assertEquals(companyId, PreferencesUtils.getObject("account", LoginRequest.class).getCompanyid());
    }

    @Test
    public void storedCorporateAccountWithoutPasswordSetsOneAtStartThenSignsIn() throws Exception {
        // Without a password, newCorporateAccount registers the account with a Facebook id
        // instead.
        LoginRequest registry = newCorporateAccount(null);
        // as a sign-out leaves a corporate account: company and RE, no e-mail or password
        LoginRequest account = new LoginRequest();
        account.setCompanyid(registry.getCompanyid());
        account.setRe("1");
        // With a company and an RE but no password stored, the splash is expected to ask for
        // SetPasswordActivity.
        PreferencesUtils.setObject("account", account);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity setPassword = Robolectric.buildActivity(SetPasswordActivity.class, next).setup().get();
        View root = setPassword.getWindow().getDecorView();
        // The e-mail field comes filled with the address the account was registered with.
        assertEquals(registry.getEmail(), ((TextView) root.findViewById(R.id.emailEditText)).getText().toString());

        savePasswordAfterAMismatchedConfirmation(setPassword, "nova1");
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // The new password nova1 now signs in on the server.
        assertTrue(login(registry.getEmail(), "nova1").isStatusSuccess());
    }

    @Test
    public void corporateTabChecksRegistryAndPasswordThenAsksForMapScreen() throws Exception {
        // This account already has the password corp1, so the flow below asks for it in a dialog
        // instead of setting one.
        LoginRequest registry = newCorporateAccount("corp1");
        LoginTabsActivity tabs = openLoginScreen();
        ViewPager pager = tabs.findViewById(R.id.viewPager);
        // The company tab is the third page of the pager, at index 2.
        assertEquals(tabs.getString(R.string.company_signup), pager.getAdapter().getPageTitle(2));
        tabs.showTab("company");
        pump();
        View corporate = fragment(tabs, CorporateSignupFragment.class);

        // With the company id empty, validation stops at company_id_required on the device.
        corporate.findViewById(R.id.validateButton).performClick();
        assertEquals(tabs.getString(R.string.company_id_required), dialogMessage());

        type(corporate, R.id.companyIdEditText, registry.getCompanyid());
        // RE 999 is not the account's registration (which is 1), so the server refuses it and a
        // corporate_register_error toast appears.
        type(corporate, R.id.reEditText, "999");
        corporate.findViewById(R.id.validateButton).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            pump();
        }
        assertEquals(tabs.getString(R.string.corporate_register_error), ShadowToast.getTextOfLatestToast());

        type(corporate, R.id.reEditText, "1");
        corporate.findViewById(R.id.validateButton).performClick();
        Dialog prompt = null;
        // Polls the latest dialog until it is the password prompt, which is recognised by its
        // passwordSwitch; another dialog can be the latest while the request runs.
        for (int i = 0; i < 100 && ((prompt = ShadowDialog.getLatestDialog()) == null || prompt.findViewById(R.id.passwordSwitch) == null); i++) {
            pump();
        }
        EditText password = prompt.findViewById(R.id.passwordEditText);
        ((android.widget.Switch) prompt.findViewById(R.id.passwordSwitch)).setChecked(true);
        assertNull(password.getTransformationMethod());
        password.setText("corp1");
        // button1 is the dialog's positive button, which submits the password.
        prompt.findViewById(android.R.id.button1).performClick();
        Intent next = waitForNextScreen();
        assertEquals(ConfirmCorporateRegistryDataActivity.class.getName(), next.getComponent().getClassName());

        Activity confirm = Robolectric.buildActivity(ConfirmCorporateRegistryDataActivity.class, next).setup().get();
        // The account already has a password, so the confirmation screen saves without one being
        // typed.
        confirm.findViewById(R.id.saveButton).performClick();
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        assertEquals(registry.getCompanyid(), PreferencesUtils.getObject("account", LoginRequest.class).getCompanyid());
    }

    @Test
    public void facebookKnownUserSignsInAndNewUserGoesToSignup() throws Exception {
        // This temporary properties file describes the Facebook user, and the system property set
        // below gives the sign-in its path.
        File settings = File.createTempFile("facebook", ".properties");
        try {
            Files.write(settings.toPath(), "user.id=1000000000003\nuser.name=Usuário do Facebook\nuser.email=facebook@mail.example\n".getBytes(StandardCharsets.UTF_8));
            System.setProperty("stubs.facebook", settings.getPath());
            LoginTabsActivity tabs = openLoginScreen();
            fragment(tabs, LoginFragment.class).findViewById(R.id.facebookLoginButton).performClick();
            // The sign-in goes straight to the map for this id and stores fb- plus the id as the
            // password.
            assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
            assertEquals("fb-1000000000003", PreferencesUtils.getObject("account", LoginRequest.class).getPassword());

            // Logging out ends the Facebook session, so the next click signs in again and reads
            // the rewritten file.
            LoginManager.getInstance().logOut();
            // A new nanoTime-based id, which no server account uses yet.
            String newId = "2" + System.nanoTime();
            Files.write(settings.toPath(), ("user.id=" + newId + "\nuser.name=Nova Pessoa\nuser.email=nova" + newId + "@mail.example\n").getBytes(StandardCharsets.UTF_8));
            fragment(tabs, LoginFragment.class).findViewById(R.id.facebookLoginButton).performClick();
            Intent next = waitForNextScreen();
            // An unknown Facebook user is sent to SignupActivity, with the id and the e-mail
            // passed as extras.
            assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(newId, next.getStringExtra("EXTRA_IN_FACEBOOK_USER_ID"));
            assertEquals("nova" + newId + "@mail.example", next.getStringExtra("EXTRA_IN_USER_EMAIL"));

            // the new user completes the sign-up, with no password, and validates the PIN
            Activity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
            View root = signup.getWindow().getDecorView();
            assertEquals("Nova Pessoa", ((TextView) root.findViewById(R.id.text_name)).getText().toString());
            // A Facebook sign-up hides the password field, because the account's password is fb-
            // plus the Facebook id.
            assertEquals(View.GONE, root.findViewById(R.id.passwordEditText).getVisibility());
            type(root, R.id.mobilePosfixEditText, "11944443333");
            ((RadioButton) root.findViewById(R.id.othersRadioButton)).setChecked(true);
            signup.findViewById(R.id.btnRegistry).performClick();
            for (int i = 0; i < 100 && root.findViewById(R.id.pinLayout).getVisibility() != View.VISIBLE; i++) {
                pump();
            }
            // After the registration reply, the stored password is fb- plus the new id.
            assertEquals("fb-" + newId, PreferencesUtils.getObject("account", LoginRequest.class).getPassword());
            type(root, R.id.text_pin_code, PreferencesUtils.getString("pin"));
            signup.findViewById(R.id.btnValidatePin).performClick();
            assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        } finally {
            // The finally block clears the property, ends the Facebook session and deletes the
            // file even when an assertion fails, so later tests don't inherit them.
            System.clearProperty("stubs.facebook");
            LoginManager.getInstance().logOut();
            settings.delete();
        }
    }

    @Test
    public void pinValidatedOnDeviceCountsOnServerWithServersByLocation() throws Exception {
        // a new account whose PIN the app checked on the device, as a Facebook sign-up or a number change does
        storedPendingAccount();
        // The device records the PIN as validated (status 2), while pinValidated was never sent to
        // the server for this account.
        PreferencesUtils.setInt("account_status", 2);
        // Grants both location permissions and sets a fixed position, so choosing servers by
        // location has a fix to work with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MapScreenTest.setLocation(-23.561500, -46.655900);

        // the next start, in a build that picks servers by location, tells the server before signing in
        Robolectric.buildActivity(ServersByLocationSplashActivity.class).setup();
        // Reaching the map shows that the sign-in went through for an account the server still
        // held as pending.
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    /** The splash of a build whose R.bool.servers_by_location is true. */
    public static class ServersByLocationSplashActivity extends SplashScreenActivity {
        /**
         * Cached wrapper, built on the first getResources call.
         */
        private android.content.res.Resources resources;

        @Override
        public android.content.res.Resources getResources() {
            // The wrapper is built once and reused, so every later call returns the same Resources
            // with the flag true instead of wrapping again.
            if (resources == null) {
                resources = MapScreenTest.withTrue(super.getResources(), R.bool.servers_by_location);
            }
            return resources;
        }
    }

    @Test
    public void forgotPasswordSendsForKnownEmailOnly() {
        LoginTabsActivity tabs = openLoginScreen();
        // The forgot-password button starts its screen without a server call, so the intent is
        // read at once.
        fragment(tabs, LoginFragment.class).findViewById(R.id.forgotPasswordButton).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        View root = forgot.getWindow().getDecorView();

        // An address the server does not know gets its not-found message back as a toast.
        type(root, R.id.emailEditText, "ninguem@mail.example");
        forgot.findViewById(R.id.sendButton).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            pump();
        }
        assertEquals("Usuário não encontrado.", ShadowToast.getTextOfLatestToast());

        // A known address gets a success dialog instead. The loop compares the latest dialog's
        // message, because another dialog can be the latest before the reply arrives.
        type(root, R.id.emailEditText, "cliente@mail.example");
        forgot.findViewById(R.id.sendButton).performClick();
        for (int i = 0; i < 100 && !"E-mail com instruções para redefinição de senha enviado com sucesso.".equals(latestDialogMessage()); i++) {
            pump();
        }
        assertEquals("E-mail com instruções para redefinição de senha enviado com sucesso.", latestDialogMessage());
    }

    @Test
    public void myDataSavesChangesAndAChangedNumberAsksForPin() throws Exception {
        // A signed-in account with the mobile 5511977778888 and the password senha.
        String email = signedInNewUser("5511977778888");
        // the companies that a corporate sign-in stored stay with the account
        String companies = "[{\"id\":\"20\",\"nome\":\"Empresa Beta\"}]";
        // Stores the serialized company list in the account, so the save below can be checked for
        // keeping it.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        account.setEmpresasSerializadas(companies);
        PreferencesUtils.setObject("account", account);
        Activity myData = openMyData();
        View root = myData.getWindow().getDecorView();
        assertEquals(email, ((TextView) root.findViewById(R.id.text_email)).getText().toString());
        // The mobile field drops the leading 55: 5511977778888 is shown as 11977778888.
        assertEquals("11977778888", ((TextView) root.findViewById(R.id.mobileNumberEditText)).getText().toString());

        type(root, R.id.text_name, "Nome Alterado");
        myData.findViewById(R.id.btnRegistry).performClick();
        // Saving the name change finishes the screen after the server answers.
        for (int i = 0; i < 100 && !myData.isFinishing(); i++) {
            pump();
        }
        assertTrue(myData.isFinishing());
        // The server now returns the new name on sign-in, and the stored account still carries the
        // same companies string.
        assertEquals("Nome Alterado", login(email, "senha").getName());
        assertEquals(companies, PreferencesUtils.getObject("account", LoginRequest.class).getEmpresasSerializadas());

        myData = openMyData();
        root = myData.getWindow().getDecorView();
        // Ticking changeNumberCheckBox lets a new mobile be typed, and a new mobile requires a new
        // PIN.
        myData.findViewById(R.id.changeNumberCheckBox).performClick();
        type(root, R.id.mobilePosfixEditText, "11955556666");
        myData.findViewById(R.id.btnRegistry).performClick();
        for (int i = 0; i < 100 && root.findViewById(R.id.pinLayout).getVisibility() != View.VISIBLE; i++) {
            pump();
        }
        // A changed number sets account_status back to 1 until the PIN is validated.
        assertEquals(1, PreferencesUtils.getInt("account_status"));
        type(root, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        myData.findViewById(R.id.btnValidatePin).performClick();
        // This is checked with no pump after the click, so the PIN is compared on the device and
        // the screen finishes at once, with the status back to 2.
        assertTrue(myData.isFinishing());
        assertEquals(2, PreferencesUtils.getInt("account_status"));
    }

    @Test
    public void myDataChangesAccountAndDeletesAccount() throws Exception {
        String email = signedInNewUser("5511966667777");
        SignupActivity myData = (SignupActivity) openMyData();
        // Calls the menu handler directly with a RoboMenuItem for changeAccountItem, then confirms
        // with the dialog's positive button.
        myData.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.changeAccountItem));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(LoginTabsActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // Changing account returns to the login tabs and keeps the stored account, but without its
        // password.
        assertNull(PreferencesUtils.getObject("account", LoginRequest.class).getPassword());

        // A second signed-in account, with another mobile, used for the deletion.
        email = signedInNewUser("5511955554444");
        myData = (SignupActivity) openMyData();
        myData.findViewById(R.id.btnDeleteAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Waits for the deletion's success dialog, then confirms it to reach the login tabs.
        for (int i = 0; i < 100 && !"Conta excluida com sucesso.".equals(latestDialogMessage()); i++) {
            pump();
        }
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(LoginTabsActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // A sign-in with status 0 shows the server no longer accepts the deleted account.
        assertEquals("0", login(email, "senha").getStatus());
    }

    @Test
    public void migrateFindsUserByMobileAndSetsPassword() throws Exception {
        // An 11-digit mobile made of 119 and the first 8 digits of nanoTime: 123456789012345 gives
        // 11912345678. The server stores it with 55 in front.
        String mobile = "119" + String.valueOf(System.nanoTime()).substring(0, 8);
        LoginRequest registry = registry("migrar", "Cliente Antigo", "55" + mobile);
        // A Facebook id and no password, so the account to migrate has no password of its own yet.
        registry.setFacebookUserId("3" + System.nanoTime());
        TaxifoneServiceClientFactory.create().loginSync(registry);

        LoginTabsActivity tabs = openLoginScreen();
        fragment(tabs, LoginFragment.class).findViewById(R.id.migrateUserButton).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity phone = Robolectric.buildActivity(MigrateUserPhoneActivity.class, next).setup().get();
        // 1199 is refused at once with user_migrate_cell_phone_error on the layout, and no request
        // is sent.
        type(phone.getWindow().getDecorView(), R.id.cellEditText, "1199");
        phone.findViewById(R.id.nextButton).performClick();
        assertEquals(phone.getString(R.string.user_migrate_cell_phone_error),
                ((com.google.android.material.textfield.TextInputLayout) phone.findViewById(R.id.cellTextInputLayout)).getError().toString());

        type(phone.getWindow().getDecorView(), R.id.cellEditText, mobile);
        phone.findViewById(R.id.nextButton).performClick();
        // The lookup by mobile answers with a dialog naming the account holder. String.valueOf
        // turns a missing message into the text null, so contains is never called on null.
        for (int i = 0; i < 100 && !String.valueOf(latestDialogMessage()).contains("Cliente Antigo"); i++) {
            pump();
        }
        // Confirming the account moves on to setting its password.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        next = waitForNextScreen();
        assertEquals(MigrateUserPasswordActivity.class.getName(), next.getComponent().getClassName());

        Activity password = Robolectric.buildActivity(MigrateUserPasswordActivity.class, next).setup().get();
        type(password.getWindow().getDecorView(), R.id.passwordEditText, "nova1");
        password.findViewById(R.id.nextButton).performClick();
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // The migrated account now signs in with its e-mail and nova1.
        assertTrue(login(registry.getEmail(), "nova1").isStatusSuccess());
    }

    /** Types the password with another confirmation (refused), then with its own, and saves. */
    static void savePasswordAfterAMismatchedConfirmation(Activity screen, String password) {
        View root = screen.getWindow().getDecorView();
        type(root, R.id.passwordEditText, password);
        // The confirmation gets an x appended, so corp1 becomes corp1x and the first save has to
        // be refused.
        type(root, R.id.passwordConfirmationEditText, password + "x");
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals(screen.getString(R.string.password_confirmation_incorrect), dialogMessage());

        type(root, R.id.passwordConfirmationEditText, password);
        // The outcome of this save is left for the caller to wait on, usually with
        // waitForNextScreen.
        screen.findViewById(R.id.saveButton).performClick();
    }

    /** A sign-up request for a new e-mail (this prefix and a number). */
    static LoginRequest registry(String emailPrefix, String name, String mobile) {
        LoginRequest registry = new LoginRequest();
        // registry is the action that creates an account on the server.
        registry.setAction("registry");
        registry.setEmail(emailPrefix + System.nanoTime() + "@mail.example");
        registry.setName(name);
        // The mobile is sent as given, and callers pass it with the 55 prefix.
        registry.setMobile(mobile);
        return registry;
    }

    /** A new account (password "4321") whose PIN the server has not validated yet, stored as the sign-up stores it. */
    static LoginRequest storedPendingAccount() throws Exception {
        LoginRequest registry = registry("pendente", "Cliente Pendente", "5511933334444");
        // The password is hashed with the app's own createPasswordHash, as the sign-up screen
        // sends it.
        registry.setPassword(AuthenticationService.createPasswordHash("4321"));
        LoginResponse registered = TaxifoneServiceClientFactory.create().loginSync(registry);
        // The reply carries a real PIN, so the call must return 1 and leave the account stored as
        // pending.
        assertEquals(1, AuthenticationService.saveRegistrationUserData(registry, registered, null));
        return registry;
    }

    /** A corporate account (company of its own, RE 1) as the company registers its staff, with this password or none yet. */
    static LoginRequest newCorporateAccount(String password) throws Exception {
        // its own mobile: the server finds an account without password by it, and users.properties' corporate user has 5511900000002
        LoginRequest registry = registry("corp", "Usuário Corporativo", "5511" + (900000000 + System.nanoTime() % 100000000));
        // A company id from 0 to 99999, as a string, taken from the low digits of nanoTime.
        registry.setCompanyid(String.valueOf(System.nanoTime() % 100000));
        registry.setRe("1");
        // Without a password the account is tied to a Facebook id, and the pinValidated call below
        // then uses fb- plus that id as its credential.
        if (password == null) {
            registry.setFacebookUserId("9" + System.nanoTime());
        } else {
            registry.setPassword(AuthenticationService.createPasswordHash(password));
        }
        TaxifoneServiceClientFactory.create().loginSync(registry);
        // Marks the PIN as validated on the server, with the same credential the account signs in
        // with.
        TaxifoneServiceClientFactory.create().pinValidated(registry.getEmail(), password == null ? "fb-" + registry.getFacebookUserId() : registry.getPassword());
        return registry;
    }

    /** A user registered and validated on the server, signed in at the app's start (password "senha"). */
    static String signedInNewUser(String mobile) throws Exception {
        LoginRequest registry = registry("dados", "Cliente Dados", mobile);
        registry.setGender("male");
        registry.setPassword(AuthenticationService.createPasswordHash("senha"));
        TaxifoneServiceClientFactory.create().loginSync(registry);
        // The account is registered and validated on the server before the app is involved.
        TaxifoneServiceClientFactory.create().pinValidated(registry.getEmail(), registry.getPassword());

        // Only the e-mail and the hashed password are stored, with status 2, and that is enough
        // for the splash to sign in and ask for the map.
        LoginRequest account = new LoginRequest();
        account.setEmail(registry.getEmail());
        account.setPassword(registry.getPassword());
        PreferencesUtils.setObject("account", account);
        PreferencesUtils.setInt("account_status", 2);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(MapActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        return registry.getEmail();
    }

    /** My data, as the drawer opens it. */
    static Activity openMyData() {
        // SignupActivity serves as the my-data screen when EXTRA_IN_IS_NEW_USER_REGISTRATION is
        // false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class)
                .putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", false);
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    /**
     * Reads the latest dialog's message without pumping or dismissing, for polling loops; returns
     * null when there is no dialog or it has no message view.
     */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Asserts that the splash routes to the login tabs, so it fails when a stored account sends
     * the splash elsewhere; the final pump lets the tab fragments attach.
     */
    static LoginTabsActivity openLoginScreen() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
        LoginTabsActivity tabs = Robolectric.buildActivity(LoginTabsActivity.class, next).setup().get();
        pump();
        return tabs;
    }

    /**
     * Returns the view of the first attached fragment of the given class, or fails the test when
     * none is attached.
     */
    static View fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Sets the text directly, with no key events; the id must name an EditText under root.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Sends a sign-in straight to the server, with the password hashed as the app hashes it, to
     * check what the server now accepts.
     */
    static LoginResponse login(String email, String password) throws Exception {
        LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(AuthenticationService.createPasswordHash(password));
        return TaxifoneServiceClientFactory.create().loginSync(request);
    }

    /**
     * Pumps once so that a dialog posted to the main looper appears, asserts that one exists, and
     * dismisses it after reading its message so the next click acts on the screen.
     */
    static String dialogMessage() {
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        dialog.dismiss();
        return message.getText().toString();
    }

    /**
     * Tries up to 300 pumps, which is 30 s of looper time and at least 15 s of real sleep, before
     * failing. getNextStartedActivity removes the intent it returns, so a later read gets the next
     * one.
     */
    static Intent waitForNextScreen() {
        for (int i = 0; i < 300; i++) {
            pump();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("no screen was asked for");
    }

    /**
     * idleFor moves the main looper's clock 100 ms ahead and runs the tasks that fall due in that
     * span. The 50 ms real sleep gives background request threads time to finish and post their
     * results. An interruption is rethrown unchecked, so callers need no throws clause.
     */
    static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
