/*
 * Starts the app's screens from one held Activity. Each method builds an explicit Intent for its
 * target activity, adds any extras, and calls startActivity on that activity. Extra names are
 * mostly string literals, so the receiving activity must read the same keys. Only the map message
 * uses a constant from MapActivity.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.content.Intent;

import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.PartnerListActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalManageActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalPlusSetupActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.activity.UserAddressListActivity;

public class ApplicationNavigator {

    /**
     * Serves as both the Intent context and the launcher, so the navigator should not outlive this
     * activity.
     */
    private Activity activity;

    public ApplicationNavigator(Activity activity) {
        this.activity = activity;
    }

    public void showMapScreen() {
        Intent intent = new Intent(activity, MapActivity.class);
        activity.startActivity(intent);
    }

    public void showSplashScreenFromExternalLink() {
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // With CLEAR_TOP, if the splash screen is already in the task, the activities above it are
        // finished instead of a new splash being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same target as showMapScreen(), but passes a message under MapActivity.EXTRA_IN_MESSAGE.
     */
    public void showMapScreen(String message) {

        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra(MapActivity.EXTRA_IN_MESSAGE, message);
        activity.startActivity(intent);
    }

    public void showFavoriteListScreen() {
        Intent intent = new Intent(activity, UserAddressListActivity.class);
        activity.startActivity(intent);
    }

    public void showHistoryListScreen(boolean cancelAgenda) {
        Intent intent = new Intent(activity, HistoryListActivity.class);
        // The flag travels under the literal key "cancelAgenda".
        intent.putExtra("cancelAgenda", cancelAgenda);
        activity.startActivity(intent);
    }

    public void showCallStatusScreen() {
        Intent intent = new Intent(activity, CallStatusActivity.class);
        activity.startActivity(intent);
    }

    public void showCreditCardListScreen() {
        Intent intent = new Intent(activity, CreditCardListActivity.class);
        activity.startActivity(intent);
    }

    public void showSignupScreen(boolean isNewUserRegistration, String userEmail) {
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
        // The email extra is left out when it is null or empty, so the receiver sees it as absent
        // rather than blank.
        if (!StringUtils.isNullOrEmpty(userEmail)) {
            intent.putExtra("EXTRA_IN_USER_EMAIL", userEmail);
        }
        activity.startActivity(intent);
    }

    public void showSignupScreen(boolean isNewUserRegistration, String facebookUserId, String userName, String userEmail) {
        Intent intent = new Intent(activity, SignupActivity.class);

        intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
        // Unlike the email, the Facebook id and the user name are put even when they are null.
        intent.putExtra("EXTRA_IN_FACEBOOK_USER_ID", facebookUserId);
        intent.putExtra("EXTRA_IN_USER_NAME", userName);

        if (!StringUtils.isNullOrEmpty(userEmail)) {
            intent.putExtra("EXTRA_IN_USER_EMAIL", userEmail);
        }
        activity.startActivity(intent);
    }

    public void showPaypalManageScreen(){
        Intent intent = new Intent(activity, PaypalManageActivity.class);
        activity.startActivity(intent);
    }

    public void showPaypalPlusSetupScreen() {
        Intent intent = new Intent(activity, PaypalPlusSetupActivity.class);
        activity.startActivity(intent);
    }

    public void showPartnersScreen() {
        Intent intent = new Intent(activity, PartnerListActivity.class);
        activity.startActivity(intent);
    }
}
