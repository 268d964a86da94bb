// Stand-in for the adavlis commons utility library's GPSUtils (no registry serves it; the code
// holds no copy): the location comparison this app calls.
package br.com.adavlissoftware.commons.utils;

import android.location.Location;

public class GPSUtils {

	private static final long SIGNIFICANT_TIME_DELTA = 2 * 60 * 1000;
	private static final int SIGNIFICANT_ACCURACY_DELTA = 200;

	private GPSUtils() {}

	/**
	 * Diz se {@code location} é melhor que {@code currentBestLocation}: qualquer posição é melhor que
	 * nenhuma; uma bem mais nova (mais de 2 minutos) ganha e uma bem mais velha perde. Dentro desse
	 * intervalo ganha a mais precisa, ou a mais nova que não seja menos precisa; a mais nova e pouco
	 * menos precisa (até 200 m) só ganha se vier do mesmo provedor.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DELTA;
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
