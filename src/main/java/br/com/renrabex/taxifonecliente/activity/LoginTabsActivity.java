package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.fragment.CorporateSignupFragment;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.facebook.login.LoginResult;
import com.google.android.material.tabs.TabLayout;

/**
 * Entrada do usuário com as abas "login" (LoginFragment), "signup" (SignupFragment) e, quando a
 * configuração mostra empresas, "company" (CorporateSignupFragment). The fragments hand the sign-in to authenticate and the Facebook result to
 * checkFacebookLoginResultAndContinue. A message passed in EXTRA_IN_MESSAGE is shown in a dialog.
 */
public class LoginTabsActivity extends AppCompatActivity {

    public static final String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

    private static final String TAB_LOGIN = "login";
    private static final String TAB_SIGNUP = "signup";
    private static final String TAB_COMPANY = "company";

    private String[] tabs;

    private ViewPager viewPager;

    private BroadcastReceiver authenticationCompletedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_tabs_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        tabs = Preferences.getConfigResponse().showEmpresa()
                ? new String[] {TAB_LOGIN, TAB_SIGNUP, TAB_COMPANY} : new String[] {TAB_LOGIN, TAB_SIGNUP};
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // A sign-up finished on the signup tab opens the map itself and announces it; the login
        // screen then leaves the back stack.
        authenticationCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(authenticationCompletedReceiver, new IntentFilter(LoginActivity.AUTHENTICATION_COMPLETED_ACTION));

        if (savedInstanceState == null && getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message)
                    .setMessage(getIntent().getStringExtra(EXTRA_IN_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(authenticationCompletedReceiver);
        super.onDestroy();
    }

    /**
     * Shows the tab named "login", "signup" or "company".
     */
    public void showTab(String tab) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].equals(tab)) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Signs in with the e-mail and the password hash (for a Facebook user, "fb-" and the Facebook
     * id), as the login screen does: on success the map opens, or the screen that completes the
     * registration data for an account without a mobile number.
     */
    public void authenticate(String email, String password, String facebookUserId) {
        LoginActivity.authenticate(this, email, password, facebookUserId);
    }

    /**
     * A Facebook user the server already knows is signed in; any other goes on to the sign-up.
     */
    public void checkFacebookLoginResultAndContinue(LoginResult loginResult) {
        LoginActivity.checkFacebookLoginResultAndContinue(this, loginResult);
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (tabs[position]) {
                case TAB_SIGNUP:
                    return SignupFragment.newInstance();
                case TAB_COMPANY:
                    return CorporateSignupFragment.newInstance();
                default:
                    return LoginFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (tabs[position]) {
                case TAB_SIGNUP:
                    return getString(R.string.create_account);
                case TAB_COMPANY:
                    return getString(R.string.company_signup);
                default:
                    return getString(R.string.login_title);
            }
        }

        @Override
        public int getCount() {
            return tabs.length;
        }
    }
}
