/*
 * Wraps the app's default SharedPreferences in static helpers for strings, ints, longs, booleans
 * and Gson-encoded objects. The initialize method must run first to set the shared prefs field.
 * Until then the getters return their defaults (null for getString(key)), and the setters and
 * remove silently do nothing. Each write uses commit, so it is persisted synchronously before the
 * method returns. Objects go through setString/getString as JSON text, so they share keys and
 * storage with plain strings.
 */
package br.com.adavlissoftware.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.renrabex.taxifonecliente.util.SerializationUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Classe que faz o gerenciamento das preferências da aplicação com
 * base no SharedPreferences.
 *
 */
public class PreferencesUtils {
	
	/** As preferências. */
	private static SharedPreferences prefs;
	
	private PreferencesUtils() {}
	
	public static void initialize(Context ctx) {
		// Every other method reads this single static instance, so a second call replaces the
		// store they all use.
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	public static SharedPreferences getPreferences() {
		return prefs;
	}
	
	/**
	 * Retorna uma string
	 */
	public static String getString(String key) {
		// The store returns "" for a missing key but null when initialize has not run, so callers
		// can tell the two cases apart.
		return prefs != null ? prefs.getString(key, "") : null;
	}
	
	public static String getString(String key, String defaultValue) {
		return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
	}

	public static boolean contains(String key) {
		return prefs != null && prefs.contains(key);
	}

	/**
	 * Lê um objeto guardado com serialização Java em Base64 (SerializationUtils).
	 */
	public static Object readSerialized(String key) throws IOException, ClassNotFoundException {
		// The raw text comes through getString(key), so a missing key reaches
		// SerializationUtils.fromString as an empty string rather than null.
		return SerializationUtils.fromString(getString(key));
	}

	public static void setString(String key, String value) {
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(key, value);
			// commit blocks until the value is written and returns its success flag, which is
			// ignored here; remove, setInt, setLong and setBoolean follow the same pattern.
			ed.commit();
		}
	}
	
	/**
	 * Seta uma string para uma chave, mas remove a chave se o valor é null.
	 */
	public static void setStringRemovingIfNull(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			setString(key, value);
		}
	}
	
	/**
	 * Remove uma variável de preferência.
	 */
	public static void remove(String key) {
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove(key);
			ed.commit();
		}
	}

	public static int getInt(String key) {
		return prefs != null ? prefs.getInt(key, 0) : 0;
	}
	
	public static void setInt(String key, int value) {
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(key, value);
			ed.commit();
		}
	}
	
	public static void setBoolean(String key, boolean value) {
		if(prefs == null) return;
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}	
	
	public static boolean getBoolean(String key) {
		if(prefs == null) return false;
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * Pega um valor de preferência booleana, guardado como string, e retorna verdadeiro caso não encontrado.
	 */
	public static boolean getBooleanDefaultTrue(String key) {
		// The value is stored as text and not as a boolean, so a missing key gives true, "TRUE"
		// gives true, and any other text, such as "no", gives false. A key written by setBoolean
		// would make getString throw ClassCastException.
		return prefs != null ? Boolean.parseBoolean(prefs.getString(key, "true")) : true;
	}
		
	public static long getLong(String key) {
		return prefs != null ? prefs.getLong(key, 0) : 0;
	}
	
	public static void setLong(String key, long value) {
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong(key, value);
			ed.commit();
		}
	}
	
	public static void setObject(String key, Object obj) {
		// For a null obj, Gson writes the text "null" under the key, so use
		// setObjectRemovingIfNull to delete the key instead.
		setString(key, new Gson().toJson(obj));
	}
	
	public static void setObjectRemovingIfNull(String key, Object obj) {
		if(obj == null) {
			remove(key);
		} else {
			setObject(key, obj);
		}
	}
	
	public static <T> T getObject(String key, Class<T> klass) {
		// A missing key or an uninitialized store gives Gson no JSON to parse, so the result is
		// null.
		return new Gson().fromJson(getString(key), klass);
	}
	
	public static <T> T getObject(String key, Type type) {
		// Use this overload for generic targets, for example a TypeToken for a List of some class,
		// where a Class object would lose the element type.
		return new Gson().fromJson(getString(key), type);
	}

}
