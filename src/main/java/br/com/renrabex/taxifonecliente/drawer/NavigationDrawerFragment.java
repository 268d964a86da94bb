/*
 * Builds the navigation drawer menu from a ConfigResponse stored in preferences under "config" and
 * an optional LoginResponse under "account". Each entry is shown or hidden depending on config
 * values. A tap on an entry closes the drawer and then, after 250 ms, starts the matching screen
 * or intent. The host activity must call setup after the view exists: setup stores the
 * DrawerLayout and container view that the click handlers and the open/close methods use, and it
 * creates the ActionBarDrawerToggle. Until the user has opened the drawer once, setup also opens
 * it for two seconds, and it saves the fact that the drawer has been opened in default shared
 * preferences.
 */
package br.com.renrabex.taxifonecliente.drawer;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.MenuReportActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Prefixed with the fully qualified class name so the key cannot clash with plain extra names
     * used elsewhere.
     */
    public static final String IS_FROM_MENU_KEY = NavigationDrawerFragment.class.getName() + ".IS_FROM_MENU_KEY";

    /**
     * Read in onCreate and written to true the first time the drawer opens.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Stays false until the drawer has been opened once. While false on a fresh start, setup opens
     * the drawer automatically.
     */
    private boolean userLearnedDrawer;

    /**
     * True only when the fragment is being recreated, so the first-run auto-open does not repeat
     * after a rotation.
     */
    private boolean fromSavedInstanceState;

    private ImageView requestsMarkerImageView;

    private View rootView;

    private ActionBarDrawerToggle actionBarDrawerToggle;

    private DrawerLayout drawerLayout;

    /**
     * The parent of the view with the id given to setup. DrawerLayout opens and closes this view
     * as the drawer.
     */
    private View fragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before setup runs, so setup can decide whether to auto-open the drawer.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);

        ScrollView scrollView = rootView.findViewById(R.id.containerScrollView);
        // Assumes the ScrollView sits inside a LinearLayout; any other parent makes this cast
        // throw.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // Sets the height to the full display height in pixels, so the scroll area spans the
        // screen whatever the content height.
        layoutParams.height = getResources().getDisplayMetrics().heightPixels;
        scrollView.setLayoutParams(layoutParams);

        requestsMarkerImageView = rootView.findViewById(R.id.requestsMarkerImageView);
        // Starts hidden. showRequestsMarker decides its state each time the drawer opens.
        requestsMarkerImageView.setVisibility(View.GONE);

        // Every line below uses config without a null check, so the config object must already be
        // in preferences before this view is created.
        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        String urlMenu = config.getUrlMenu();
        // The header becomes clickable only when a menu URL is configured. If no activity can open
        // the URL, the error is logged and the drawer keeps working.
        if (!StringUtils.isNullOrEmpty(urlMenu)) {
            ((ViewGroup)rootView.findViewById(R.id.headerRelativeLayout)).setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URL is parsed as configured, keeping the case of every part.
                    intent.setData(Uri.parse(urlMenu));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(NavigationDrawerFragment.class), "erro ao abrir url", e);
                }
            });
        }

        LoginResponse account = PreferencesUtils.getObject("account", LoginResponse.class);

        final TextView emailTextView = rootView.findViewById(R.id.emailTextView);
        // Boolean.valueOf gives true only for "true" in any letter case. Any other resource text
        // hides the email, but the text is still set below.
        boolean showEmail = Boolean.valueOf(getString(R.string.menu_show_user_email));
        if (!showEmail) {
            emailTextView.setVisibility(View.GONE);
        }
        if (account != null) {
            emailTextView.setText(account.getEmail());
        }
        emailTextView.setTextColor(getResources().getColor(R.color.userEmailTextColor));

        final View spacerView = rootView.findViewById(R.id.espacadorView);
        boolean showSpacer = getResources().getBoolean(R.bool.showSpacer);
        if (!showSpacer) {
            spacerView.setVisibility(View.GONE);
        }

        // Every entry closes the drawer first and delays navigation by 250 ms, so the new screen
        // opens after the close animation has started. drawerLayout must already be set by setup
        // when the entry is tapped.
        final View meusDadosLayout = rootView.findViewById(R.id.meusDadosLayout);
        meusDadosLayout.setOnClickListener(view -> {
            closeDrawer();
            drawerLayout.postDelayed(() -> {
                ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                navigator.showSignupScreen(false, null);
            }, 250);
        });

        final View enderecosFavoritosLayout = rootView.findViewById(R.id.enderecosFavoritosLayout);
        enderecosFavoritosLayout.setOnClickListener(view -> {
            closeDrawer();
            drawerLayout.postDelayed(() -> {
                ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                navigator.showFavoriteListScreen();
            }, 250);
        });

        final View historicoDePedidosLayout = rootView.findViewById(R.id.historicoDePedidosLayout);
        historicoDePedidosLayout.setOnClickListener(view -> {
            closeDrawer();
            drawerLayout.postDelayed(() -> {
                ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                navigator.showHistoryListScreen(false);
            }, 250);
        });

        // When agenda is on, this entry opens the same history list as the entry above but with
        // the flag set to true. When agenda is off, the entry is hidden.
        if (config.showAgenda()) {
            final View cancelarAgendamentosLayout = rootView.findViewById(R.id.cancelarAgendamentosLayout);
            cancelarAgendamentosLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                    navigator.showHistoryListScreen(true);
                }, 250);
            });
        } else {
            rootView.findViewById(R.id.cancelarAgendamentosLayout).setVisibility(View.GONE);
        }

        // Hidden only when all three hold: no card brands, no PayPal Plus profile, and iPag card
        // tokens disabled. For example, with no brands but a profile set, the entry is shown.
        if (config.getBandeirasCCred().isEmpty() && StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())
                && !PaymentService.isCreditCardIpagTokenEnabled(config)) {
            rootView.findViewById(R.id.cartoesDeCreditoLayout).setVisibility(View.GONE);
        } else {
            final View cartoesDeCreditoLayout = rootView.findViewById(R.id.cartoesDeCreditoLayout);
            cartoesDeCreditoLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    // The screen is chosen at tap time: the card list when no PayPal Plus profile
                    // is configured, otherwise the PayPal Plus setup screen.
                    if (StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
                        ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                        navigator.showCreditCardListScreen();
                    } else {
                        ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                        navigator.showPaypalPlusSetupScreen();
                    }
                }, 250);
            });
        }


        if (!StringUtils.isNullOrEmpty(config.getPaypalUser())) {
            final View paypalLayout = rootView.findViewById(R.id.paypalLayout);
            paypalLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                    navigator.showPaypalManageScreen();
                }, 250);
            });
        } else {
            rootView.findViewById(R.id.paypalLayout).setVisibility(View.GONE);
        }

        if (StringUtils.isNullOrEmpty(config.getMenuReport())) {
            rootView.findViewById(R.id.menuReportLayout).setVisibility(View.GONE);
        } else {
            TextView menuReportTextView = rootView.findViewById(R.id.menuReportTextView);
            // The entry's label is the configured value itself, so a non-empty value both shows
            // the entry and names it.
            menuReportTextView.setText(config.getMenuReport());

            final View menuReportLayout = rootView.findViewById(R.id.menuReportLayout);
            menuReportLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    startActivity(new Intent(getActivity(), MenuReportActivity.class));
                }, 250);
            });
        }

        if (StringUtils.isNullOrEmpty(config.getParceiros())) {
            rootView.findViewById(R.id.partnersLayout).setVisibility(View.GONE);
        } else {
            final View partnersLayout = rootView.findViewById(R.id.partnersLayout);
            partnersLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    ApplicationNavigator navigator = new ApplicationNavigator(getActivity());
                    navigator.showPartnersScreen();
                }, 250);
            });
        }

        if (StringUtils.isNullOrEmpty(config.getShareApp())) {
            rootView.findViewById(R.id.shareLayout).setVisibility(View.GONE);
        } else {
            final View shareLayout = rootView.findViewById(R.id.shareLayout);
            shareLayout.setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The configured share text is sent as plain text to whatever app the user
                    // picks.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, config.getShareApp());
                    startActivity(sendIntent);
                }, 250);
            });
        }

        // This entry is made visible and linked only when the company_code string equals this
        // exact code. Otherwise it keeps the visibility set in the layout.
        if(getString(R.string.company_code).equals("0126")) {
            rootView.findViewById(R.id.linkLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linkLayout).setOnClickListener(v -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://benefits-partner.example/beneficios"))
            ));
        }

        final View closeLayout = rootView.findViewById(R.id.closeLayout);
        closeLayout.setOnClickListener(view -> {
            closeDrawer();
            drawerLayout.postDelayed(() -> {
                // Finishes the host activity rather than only closing the drawer.
                getActivity().finish();
            }, 250);
        });

        if (StringUtils.isNullOrEmpty(config.getClientSite())) {
            rootView.findViewById(R.id.clientSiteTextView).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.clientSiteTextView).setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getClientSite())));
            });
            ((TextView) rootView.findViewById(R.id.clientSiteTextView)).setText(getString(R.string.client_site, getString(R.string.app_name)));
        }

        try {
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            ((TextView) rootView.findViewById(R.id.versionTextView)).setText(String.format(getString(R.string.version), versionName, ""));
        } catch (Exception e) {
            android.util.Log.d(TAG, "erro inesperado", e);
        }

        rootView.findViewById(R.id.termsTextView).setOnClickListener(v -> startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-portal.example/portal/termos/exibir?companyId=" + getResources().getString(R.string.company_code)))
        ));

        if (!StringUtils.isNullOrEmpty(config.getWhatsappCell())) {
            rootView.findViewById(R.id.whatsAppTextView).setOnClickListener(v -> {
                final String url = "https://api.whatsapp.com/send?phone=%s&text=&source=&data=";
                final String cellNumber = config.getWhatsappCell();
                // The configured cell number replaces %s in the phone parameter, and the message
                // text stays empty.
                String whatsapp_link = String.format(url, cellNumber);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsapp_link)));
            });
        } else {
            rootView.findViewById(R.id.whatsAppTextView).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Must be called after the fragment is attached, since it uses getActivity. fragmentId names a
     * view whose parent becomes the drawer container.
     */
    public void setup(int fragmentId, DrawerLayout aDrawerLayout, Toolbar toolbar) {
        fragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
        drawerLayout = aDrawerLayout;
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

        actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer callbacks can fire after the fragment has been detached, when getActivity
                // would return null, so those calls are skipped.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Saved only on the first open, with apply writing it in the background.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();

                // Refreshed from the stored config on every open, so the marker shows the last
                // saved count of booked requests.
                showRequestsMarker();
            }
        };

        // With the drawer indicator turned off, navigation taps go to the listener below, which
        // toggles the drawer at the START edge.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }

        });

        // Must come after the toggle is created, because this method dereferences
        // actionBarDrawerToggle.
        setHomeAsUpIndicatorResource(R.drawable.ic_menu);

        // On a first, fresh start the drawer opens to show itself. If it is still open after 2000
        // ms, it is closed.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            drawerLayout.openDrawer(fragmentContainerView);
            drawerLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isDrawerOpen()) {
                        drawerLayout.closeDrawer(fragmentContainerView);
                    }
                }

            }, 2000);
        }

        // Posted so syncState runs after the DrawerLayout has restored its open or closed state,
        // keeping the indicator in step.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }

        });

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
    }

    /**
     * Does nothing when agenda is off, leaving the marker as it was. A null or non-numeric count
     * parses as 0. For example, "1" shows the single-ride marker, "3" shows the one-plus marker,
     * and "0" or "-2" hides it.
     */
    private void showRequestsMarker() {
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        if (config.showAgenda()) {

            String bookedRequestsQuantityStr = config.getQtdePedidosAgendados();

            int bookedRequestsQuantity = 0;
            try {
                bookedRequestsQuantity = Integer.parseInt(bookedRequestsQuantityStr);
            } catch (Exception e) {
            }
            if (bookedRequestsQuantity == 0) {
                requestsMarkerImageView.setVisibility(View.GONE);
            } else if (bookedRequestsQuantity == 1) {
                requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um);
                requestsMarkerImageView.setVisibility(View.VISIBLE);
            } else if (bookedRequestsQuantity > 1) {
                requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um_mais);
                requestsMarkerImageView.setVisibility(View.VISIBLE);
            } else {
                requestsMarkerImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a booked-request count to a menu icon. Counts below 1, including text that fails to
     * parse, give the plain menu icon; 1 gives ic_menu_um; for example "2" gives ic_menu_um_mais.
     */
    private int getRequestsMarkerResource(String bookedRequestsQuantityStr) {
        int bookedRequestsQuantity = 0;

        try {
            bookedRequestsQuantity = Integer.parseInt(bookedRequestsQuantityStr);
        } catch (Exception e) {

        }

        if (bookedRequestsQuantity < 1) {
            return R.drawable.ic_menu;
        } else {
            if (bookedRequestsQuantity == 1) {
                return R.drawable.ic_menu_um;
            } else {
                return R.drawable.ic_menu_um_mais;
            }
        }
    }

    public void openDrawer() {
        // Like closeDrawer, this needs setup to have set drawerLayout and fragmentContainerView.
        drawerLayout.openDrawer(fragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    public boolean isDrawerOpen() {
        // Returns false instead of throwing when setup has not yet set drawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its indicator for the new configuration; this needs the toggle
        // created by setup.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    public View getGoogleDrawer() {
        // The search is limited to the drawer container view set in setup.
        return fragmentContainerView.findViewById(R.id.googleDrawer);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return actionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }


    public void setHomeAsUpIndicatorResource(int resource) {
        actionBarDrawerToggle.setHomeAsUpIndicator(resource);
    }
}
