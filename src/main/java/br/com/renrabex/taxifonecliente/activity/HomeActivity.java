/*
 * Hosts the main screen. onCreate reads the stored ConfigResponse from the "config" preference. On
 * first creation it shows a CallStatusFragment tagged "call_status" when isTemPedidoEmAndamento()
 * is true, and a MapFragment tagged "home" otherwise. A ConfigTracker runs only between onResume
 * and onPause. menuIcon is derived from the scheduled count in the configuration. Back presses are
 * ignored while the "call_status" fragment exists.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;

public class HomeActivity extends AppCompatActivity {

    private int menuIcon;

    private ConfigResponse configuration;

    private ConfigTracker configTracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallStatusFragment callStatus;
        FragmentTransaction tt;

        setContentView(R.layout.home_activity);

        // The stored configuration must exist, because it is used below without a null check.
        configuration = PreferencesUtils.getObject("config", ConfigResponse.class);

        if(findViewById(R.id.fragment_container) != null) {

            // After recreation, the fragment manager restores the previous fragments, so adding
            // new ones would duplicate them. This return also skips the menuIcon assignment at the
            // end, so the field keeps its default of 0.
            if(savedInstanceState != null) {
                return;
            }
            tt = getSupportFragmentManager().beginTransaction();
            if(configuration.isTemPedidoEmAndamento()) {
                callStatus = new CallStatusFragment();
                tt= getSupportFragmentManager().beginTransaction();
                tt.replace(R.id.fragment_container, callStatus, "call_status");
                tt.commit();
            }else{
                MapFragment mapFragment = new MapFragment();
                tt.add(R.id.fragment_container, mapFragment, "home");
                tt.commit();
                // Commits an otherwise empty transaction that is recorded on the back stack as
                // "home", so the first back press pops it instead of leaving the activity.
                getSupportFragmentManager().beginTransaction().addToBackStack("home").commit();
            }
        }

        menuIcon = getMenuIconResource(configuration.getQtdePedidosAgendadosAsInt());
    }

    @Override
    protected void onResume(){
        super.onResume();
        startTrackingConfig();
    }

    @Override
    protected void onPause(){
        super.onPause();
        stopTrackingConfig();
    }

    public void startTrackingConfig() {
        // Stops any tracker that is still running before replacing it, so at most one tracker from
        // this activity is active.
        if (configTracker != null && !configTracker.isStopped()) {
            configTracker.stopTracking();
        }
        configTracker = new ConfigTracker(this);
        configTracker.startTracking();
    }

    public void stopTrackingConfig() {
        // Safe to call when no tracker exists. Setting the field to null lets startTrackingConfig
        // create a fresh tracker on the next resume.
        if (configTracker == null) {
            return;
        }
        configTracker.stopTracking();
        configTracker = null;
    }

    public void setForceConfigUpdate(boolean forceConfigUpdate) {
        if (configTracker == null) {
            // When no tracker exists, an unstarted one is created only to hold the flag.
            configTracker = new ConfigTracker(this);
        }
        configTracker.setForceConfigUpdate(forceConfigUpdate);
    }

    public void setActionBarTitle(String title) {
    }

    public void goToHome() {
    }

    private @DrawableRes
    int getMenuIconResource(int qtdePedidosAgendados) {
        // For example, a count of 0 or any negative count gives ic_menu, 1 gives ic_menu_um, and 5
        // gives ic_menu_um_mais.
        if(qtdePedidosAgendados < 1) {
            return R.drawable.ic_menu;
        }
        else if(qtdePedidosAgendados == 1) {
            return R.drawable.ic_menu_um;
        }
        return R.drawable.ic_menu_um_mais;
    }

    public void updateMenuButton(int qtdePedidosAgendados) {
        menuIcon = getMenuIconResource(qtdePedidosAgendados);
    }

    public void updateMenuButton() {
        // Reads the configuration from preferences again, so any value saved since onCreate is
        // used.
        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        int qtdePedidosAgendados = config.getQtdePedidosAgendadosAsInt();
        final int newMenuIconResource = getMenuIconResource(qtdePedidosAgendados);
        if (newMenuIconResource == menuIcon) {
            return;
        }

        menuIcon = newMenuIconResource;
    }

    public void addMenuButton() {
    }

    public void removeMenuButton() {
    }

    public void setActionBarLeftButtonToNoAction() {
    }

    public void setActionBarLeftButtonToGoHomeFromFragmentAction() {
    }

    public void setActionBarLeftButtonToGoBack() {
    }

    @Override
    public void onBackPressed() {
        // While the call-status fragment is attached, the press does nothing, so the user cannot
        // leave that screen with the back key.
        if (getSupportFragmentManager().findFragmentByTag("call_status") == null) {
            super.onBackPressed();
        }
    }



    private void addFragment(Bundle savedInstanceState, Class<?> fragment, String fragmentTag) {
        Fragment frag;

        if(findViewById(R.id.fragment_container) != null) {

            if(savedInstanceState != null) {
                return;
            }
            try {
                // newInstance needs a public no-argument constructor. If it fails, the stack trace
                // is printed and no fragment is added.
                frag = (Fragment) fragment.newInstance();
                frag.setArguments(getIntent().getExtras());
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, frag, fragmentTag);
                // Adding to the back stack means a back press restores the fragment that was
                // replaced.
                transaction.addToBackStack(null);
                transaction.commit();
            }catch(IllegalAccessException e) {
                e.printStackTrace();
            }catch(InstantiationException e){
                e.printStackTrace();
            }
        }
    }

    public void onActionBack(View view) {
        // Calls the superclass directly, so this path goes back even while the "call_status"
        // fragment is present.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_screen_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
