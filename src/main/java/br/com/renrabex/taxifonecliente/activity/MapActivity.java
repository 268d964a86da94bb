package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.drawer.NavigationDrawerFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;

/**
 * Tela inicial: o mapa (MapFragment) com o menu lateral (NavigationDrawerFragment). A message
 * passed in EXTRA_IN_MESSAGE is shown by MapFragment.
 */
public class MapActivity extends ConfigTrackingActivity {

    public static final String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

    private NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, new MapFragment(), MapFragment.class.getName())
                    .add(R.id.fragment_drawer, new NavigationDrawerFragment(), NavigationDrawerFragment.class.getName())
                    // setup below needs the drawer fragment attached to this activity
                    .commitNow();
        }

        navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.fragment_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        navigationDrawerFragment.setup(R.id.fragment_drawer, drawerLayout, toolbar);
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
