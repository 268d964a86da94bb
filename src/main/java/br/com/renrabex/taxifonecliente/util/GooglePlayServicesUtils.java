/*
 * Checks Google Play services on the device and returns true only on SUCCESS. Any other status
 * code is logged before returning false.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtils {

    /**
     * Verifica se o Google Play services está disponível no aparelho.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Every code other than SUCCESS gives false, and no dialog is shown to the user here.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(LogUtil.getTag(GooglePlayServicesUtils.class), "Google Play services indisponível: " + resultCode);
            return false;
        }
        return true;
    }
}
