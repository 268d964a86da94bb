package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;

/**
 * Acompanhamento da corrida em andamento (CallStatusFragment). The fragment polls the ride itself
 * and finishes this screen when the ride is over, so no config tracking runs here: it would open
 * this same screen again while the ride is in progress.
 */
public class CallStatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.call_status_screen_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CallStatusFragment(), "call_status")
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // As on the home screen, back does not leave a ride in progress.
    }
}
