/*
 * Manages the locally stored login under the "account" preference, together with session flags.
 * saveRegistrationUserData stores credentials after login or registration and derives the account
 * type and PIN status into their own preferences. logout blanks the stored email and password, and
 * the company fields for Facebook users, while keeping the record. It then signs out of the
 * Facebook SDK and clears the session flag. The remaining methods are read-only checks against
 * stored credentials, config flags, a boolean resource and the current Facebook access token.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AuthenticationService {

    public void authenticate(String email, String password) {

    }

    public void logout(Context context) {
        LoginRequest request = PreferencesUtils.getObject("account", LoginRequest.class);
        // The record is rewritten, not deleted, so fields such as the Facebook user id survive
        // logout.
        request.setPassword(null);
        request.setEmail(null);
        if (!StringUtils.isNullOrEmpty(request.getFacebookUserId())) {
            request.setCompanyid(null);
            request.setRe(null);
        }
        PreferencesUtils.setObject("account", request);

        logoutFromFacebook(context);

        TaxifoneClientApplication.setLoginDoneInCurrentSession(false);
    }

    public void logoutFromFacebook(Context context) {
        // Skips the Facebook SDK entirely when the app id resource is empty, and logs out only
        // when a current access token exists.
        if (!StringUtils.isNullOrEmpty(context.getResources().getString(R.string.facebook_app_id))) {
            if(isLoggedWithFacebook()){
                LoginManager.getInstance().logOut();
            }
        }
    }

    public boolean thereAreUserAndPasswordSaved() {
        boolean thereAreUserAndPasswordSaved = false;

        LoginRequest request = PreferencesUtils.getObject("account", LoginRequest.class);
        // "Saved" means a non-empty password only; the email is not checked.
        if (request != null && !StringUtils.isNullOrEmpty(request.getPassword())) {
            thereAreUserAndPasswordSaved = true;
        }
        return thereAreUserAndPasswordSaved;
    }

    /**
     * All three gates must pass: the config shows personal accounts, the config shows Facebook,
     * and the application has Facebook enabled.
     */
    public boolean isFacebookEnabled(ConfigResponse _configResponse) {

        if (!_configResponse.showParticular()) {
            return false;
        }

        if (!_configResponse.showFacebook()) {
            return false;
        }

        if (!TaxifoneClientApplication.isFacebookEnabled()) {
            return false;
        }

        return true;
    }

    public static int saveRegistrationUserData(LoginRequest userRegistrationData, LoginResponse loginResponse, String facebookUserId) {
        // A non-empty new password replaces the password, then a Facebook id overrides both with
        // "fb-" plus the id; id 123 gives "fb-123".
        if (!StringUtils.isNullOrEmpty(userRegistrationData.getNewPassword())) {
            userRegistrationData.setPassword(userRegistrationData.getNewPassword());
        }
        if (!StringUtils.isNullOrEmpty(facebookUserId)) {
            userRegistrationData.setPassword("fb-" + facebookUserId);
        }

        PreferencesUtils.setObject("account", userRegistrationData);

        Preferences.user.setLoginResponse(loginResponse);

        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

        Preferences.user.setLoginDoneOnce(true);

		/*
		 * tipo de conta: 1 - Corporativo 2 - Avulso
		 */
        // 1. cria conta padrão
        int accountType = loginResponse.isAccountTypeCorporate() ? Constants.ACCOUNT_COMPANY : Constants.ACCOUNT_PERSONAL;

        // 1.1 sobrescreve para corporativo caso conta avulsa tenha empresa diferente de 0/null
        if (accountType == Constants.ACCOUNT_PERSONAL) {
            // For example, a personal account with company id "57" is stored as company, while
            // "0", "" or null keep it personal.
            if (!StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) && !loginResponse.getCompanyid().equals("0"))
                accountType = Constants.ACCOUNT_COMPANY;
        }
        PreferencesUtils.setInt("account_type", accountType);

        // 2. salva pin e status (1 - pin definido; 2 - pin não definido)
        PreferencesUtils.setString("pin", loginResponse.getPin());
        int accountStatus;
        // Null, empty, "0" and "0000" count as no PIN and map to STATUS_PIN_CHECKED; any other
        // value maps to STATUS_PIN_NOT_CHECKED. The raw PIN, possibly null, is stored before this
        // test.
        if (loginResponse.getPin() == null || loginResponse.getPin().equals("")
                || loginResponse.getPin().equals("0") || loginResponse.getPin().equals("0000")) {
            accountStatus = Constants.STATUS_PIN_CHECKED;
        } else {
            accountStatus = Constants.STATUS_PIN_NOT_CHECKED;
        }
        PreferencesUtils.setInt("account_status", accountStatus);

        return accountStatus;
    }

    public static boolean shallMigrateUser(Context context) {
        return context.getResources().getBoolean(R.bool.user_migrate);
    }

    /**
     * Empty input returns "". Otherwise the StringUtils SHA-1 string is cut to its first 20
     * characters and uppercased. A hash of 20 characters or fewer is returned unchanged and not
     * uppercased.
     */
    public static String createPasswordHash(String password) {

        String _password = "";

        if (!password.isEmpty()) {
            _password = StringUtils.toSha1Hash(password);
            if (_password.length() > 20) {
                _password = _password.substring(0, 20).toUpperCase();
            }
        }

        return _password;
    }

    public boolean isLoggedWithFacebook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

}
