/*
 * Downloads a per-company properties file over HTTP and copies its host, port and HTTPS address
 * entries into the default shared preferences. It also stores the app version the entries were
 * fetched for. updateIfNeeded() runs the fetch and save only when no current host is known or the
 * stored version differs from versionCode. Each step blocks on the network, so callers must run it
 * off the Android main thread.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

public class PropertiesUpdater {

	private String companyCode, versionCode;
	private Context context;


	private static final String CONFIG_URL = "https://config.example/config/";

	public PropertiesUpdater(String companyCode, String versionCode, Context context) {
		this.companyCode = companyCode;
		this.versionCode = versionCode;
		this.context = context;
	}

	public void updateIfNeeded() {
		String currentHost = Preferences.service.getHostsCurrentHost();
		String lastUpdatedVersion = Preferences.service.getHostsLastUpdateAppVersion();
		// A missing host or a changed app version triggers a refetch; failures surface as a
		// RuntimeException from fetch().
		if (currentHost == null || !versionCode.equals(lastUpdatedVersion)) {
			this.update();
		}
	}

	public void update() {
		Properties p = fetch();
		this.save(p);
	}

	public void save(Properties p) {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();

		editor.putString("taxifoneService.hosts", p.getProperty("hostsPref"));

		String port = p.getProperty("portPrefClient");
		// Without a non-empty port entry, the previously saved port stays in place.
		if (port != null && port.length() > 0) {
			editor.putString("taxifoneService.hosts.port", port);
		}
		editor.putString("taxifoneService.address", p.getProperty("hostsPrefHTTPS"));
		editor.putString("taxifoneService.hosts.appVersion", versionCode);

		// commit() writes synchronously, so the values can be read as soon as save returns.
		editor.commit();
	}

	public Properties fetch() {
		// Posted before the request so that listeners can show progress.
		EventBus.getDefault().post(new UserMessageEvent("Carregando properties..."));

		InputStream propInput = getConfigStreamWith("CONFIG_USER_PLACEHOLDER", "CONFIG_PASSWORD_PLACEHOLDER");
		if (propInput == null) {
			throw new RuntimeException("erro ao ler properties");
		} else {
			return readProperties(propInput);
		}
	}

	private Properties readProperties(InputStream propInput) {
		Properties p = new Properties();
		try {
			p.load(propInput);
			return p;
		} catch (Exception e) {
			throw new RuntimeException("erro ao ler properties", e);
		} finally {
			try {
				// Closed in finally so the stream is released whether loading succeeds or fails.
				propInput.close();
			} catch (IOException ignored) {
			}
		}
	}

	public InputStream getConfigStreamWith(String user, String password) {
		String url = CONFIG_URL + "company_" + companyCode + ".properties";

		Log.d(LogUtil.getTag(this.getClass()), "obtendo arquivo de configuração: " + url);

		HttpRequest httpRequest = HttpRequest.get(url);

		// Basic authentication is added only when both user and password are non-empty; calling
		// code() is what sends the request.
		int respCode = (user == null || user.isEmpty() || password == null || password.isEmpty()) ? httpRequest.code() : httpRequest.basic(user, password).code();
		if (respCode == HttpURLConnection.HTTP_OK) {
			// The body is returned only for HTTP 200; any other status returns null, which fetch()
			// turns into an exception.
			return httpRequest.buffer();
		} else {
			Log.d(LogUtil.getTag(this.getClass()), "erro ao obter arquivo de configuração");
			return null;
		}
	}
}
