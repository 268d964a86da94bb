package br.com.renrabex.taxifonecliente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with Robolectric as the host: the application from the manifest,
 * then the launcher activity, then each activity the app asks for, printing every screen, dialog and
 * toast reached. It taps nothing. Run through run.sh.
 * -Dapp.account=E-MAIL -Dapp.password=PASSWORD stores an account first, as a previous sign-in would.
 * -Dapp.company=ID -Dapp.re=RE stores a corporate account (without e-mail and password unless given), as a sign-out leaves one.
 * -Dapp.location=LAT,LNG lets the app use location and puts the device there.
 * -Dapp.link=URI starts the app from that link instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private static final long RUN_MILLIS = Long.getLong("app.seconds", 40) * 1000;
    private static final long QUIET_MILLIS = 10_000;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        String account = System.getProperty("app.account", "");
        String company = System.getProperty("app.company", "");
        if (!account.isEmpty() || !company.isEmpty()) {
            LoginRequest request = new LoginRequest();
            if (!account.isEmpty()) {
                request.setEmail(account);
                request.setPassword(AuthenticationService.createPasswordHash(System.getProperty("app.password", "")));
            }
            if (!company.isEmpty()) {
                request.setCompanyid(company);
                request.setRe(System.getProperty("app.re", ""));
            }
            PreferencesUtils.setObject("account", request);
        }

        String location = System.getProperty("app.location");
        if (location != null && !location.isEmpty()) {
            // the device's part: location allowed, and a GPS fix where the user stands
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        }

        // the device's sounds (notification, ringtone) can be played
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        // a link opens the activity that the manifest names for it, the launcher otherwise
        String link = System.getProperty("app.link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name);

        Activity current = open(intent);
        Dialog shownDialog = null;
        android.widget.Toast shownToast = null;
        String shownTexts = current == null ? "" : texts(current.getWindow().getDecorView());
        long start = System.currentTimeMillis();
        long lastChange = start;
        while (System.currentTimeMillis() - start < RUN_MILLIS && System.currentTimeMillis() - lastChange < QUIET_MILLIS) {
            // the main looper's clock goes at half the wall clock's pace, so that a task posted with a
            // delay never runs before that delay has passed by the wall clock too (the map's drag
            // debounce compares both)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current = open(next);
                lastChange = System.currentTimeMillis();
                shownTexts = current == null ? "" : texts(current.getWindow().getDecorView());
                continue;
            }
            android.widget.Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) {
                shownToast = toast;
                lastChange = System.currentTimeMillis();
                System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                lastChange = System.currentTimeMillis();
                System.out.println("DIALOG: " + texts(dialog.getWindow().getDecorView()));
            }
            if (current != null && !current.isFinishing()) {
                String now = texts(current.getWindow().getDecorView());
                if (!now.equals(shownTexts)) {
                    shownTexts = now;
                    System.out.println("  texts now: " + now);
                }
            }
        }
        System.out.println("END: no new screen for " + (System.currentTimeMillis() - lastChange) / 1000 + " s");
    }

    private static Activity open(Intent intent) {
        String name = intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName();
        System.out.println("ASKS FOR: " + name + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("SCREEN: " + type.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
            return activity;
        } catch (Throwable e) {
            System.out.println("COULD NOT OPEN " + name + ": " + e);
            return null;
        }
    }

    private static String texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return String.join(" | ", found);
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                found.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
