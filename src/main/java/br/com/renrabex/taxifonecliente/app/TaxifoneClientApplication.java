/*
 * Holds application-wide state in static fields. onCreate stores the instance and initializes
 * PreferencesUtils. getContext, and the helpers built on it, depend on onCreate having run first.
 * The flags and counters are plain static fields, so they live only as long as the process.
 */
package br.com.renrabex.taxifonecliente.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.Locale;

/**
 * Aplicação: inicializa as preferências e guarda o estado compartilhado entre as telas.
 */
public class TaxifoneClientApplication extends Application {

	/**
	 * Assigned in onCreate; getContext dereferences it.
	 */
	private static TaxifoneClientApplication instance;

	public static boolean splashScreenActivityShown = false;

	/**
	 * In memory only; it starts false again in every new process.
	 */
	private static boolean loginDoneInCurrentSession = false;

	/** Estado (UF) da última origem escolhida no mapa. */
	private static String currentState;

	/**
	 * Contadores de chamadas a serviços externos, enviados com o status corrente.
	 */
	public static class State {
		/**
		 * Plain static counters with no synchronization, incremented elsewhere and sent with the
		 * current status.
		 */
		public static int placeAutocompleteCalls;
		public static int geocodeWithKeyCalls;
		public static int geocodeWithoutKeyCalls;
		public static int foursquareVenuesSearchCalls;

		public static class NewRequest {
			/** Marcado após um pedido feito, para o mapa limpar os dados do pedido. */
			public static boolean cleanData;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Runs before any screen starts, so later PreferencesUtils reads and writes find it
		// initialized.
		PreferencesUtils.initialize(this);
	}

	public static TaxifoneClientApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static boolean isDebuggable() {
		return EnvironmentUtil.isDebuggable(getContext());
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getVersionNameWithoutDots() {
		try {
			String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			// Removes every dot, so version "2.10.3" becomes "2103".
			return versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean getLoginDoneInCurrentSession() {
		return loginDoneInCurrentSession;
	}

	public static void setLoginDoneInCurrentSession(boolean loginDone) {
		loginDoneInCurrentSession = loginDone;
	}

	public static boolean isFacebookEnabled() {
		// Facebook counts as enabled only when the facebook_app_id string resource is not empty.
		return !StringUtils.isNullOrEmpty(getContext().getString(R.string.facebook_app_id));
	}

	public static String getCurrentState() {
		return currentState;
	}

	public static void setCurrentState(String state) {
		currentState = state;
	}

	public boolean isNightModeEnabled() {
		// Masks uiMode down to its night bits, so only UI_MODE_NIGHT_YES counts as night mode,
		// never UNDEFINED.
		int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode == Configuration.UI_MODE_NIGHT_YES;
	}
}
