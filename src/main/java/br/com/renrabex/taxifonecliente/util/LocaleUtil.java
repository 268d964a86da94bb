/*
 * Returns the primary locale of the app's resource configuration.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleUtil {

    public static Locale getCurrent(Context context) {
        // From Android N the configuration holds a locale list whose first entry is used; older
        // versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
