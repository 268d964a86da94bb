/*
 * Holds the user's favorite addresses in memory, loaded from preferences at construction, and
 * writes the whole list back after each change. Queries drop entries that lack latitude or
 * longitude. listWithPreLoaded puts addresses from the cached server config's favorites JSON ahead
 * of the user's own. migrateOldFavorites rewrites an older JSON form stored under "favorites" into
 * the current preference list. migratePrefFavorites inserts the valid preference favorites into
 * the local database as favorite-type rows and then empties the preference list.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.location.Address;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Stream;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteAddressRepository {

	private static final String TAG = "FavoriteAddressRepository";

	/**
	 * In-memory copy that every mutator changes and save() persists; it is never null after
	 * construction.
	 */
	private List<TaxifoneAddress> favorites;

	public FavoriteAddressRepository() {
		// A load failure is only logged, so the repository starts empty and the next save writes
		// that empty list over the stored one.
		try {
			favorites = Preferences.getFavoriteAddressList();
		} catch (Exception e) {
			Log.d(TAG, "erro inesperado", e);
		}
		if (favorites == null) {
			favorites = new ArrayList<>();
		}
	}

	public void save() {
		Preferences.setFavoriteAddressList(favorites);
	}

	public void addFavorite(TaxifoneAddress _address) {
		favorites.add(_address);
		save();
	}

	public void remove(String _name) {
		if (_name == null) return;
		// Removes every entry with this name, not just the first. Entries with a null name are
		// kept because equals is called on the argument.
		favorites = Stream.of(favorites).filter(address -> !_name.equals(address.getName())).toList();
		save();
	}

	/**
	 * Remove-by-name then append, so the updated entry moves to the end and duplicates of the name
	 * collapse into one.
	 */
	public void update(TaxifoneAddress _favorite) {
		remove(_favorite.getName());
		addFavorite(_favorite);
	}

	public List<TaxifoneAddress> list() {
		return Stream.of(favorites)
			.filter(this::isFavoriteValid)
			.toList();
	}

	/**
	 * Config-provided favorites come first, then the user's; both lists are already filtered for
	 * coordinates.
	 */
	public List<TaxifoneAddress> listWithPreLoaded() {
		List<TaxifoneAddress> list = new ArrayList<>();
		list.addAll(listPreLoaded());
		list.addAll(list());
		return list;
	}

	private boolean isFavoriteValid(TaxifoneAddress _address) {
		if (_address.getLatitude() == null || _address.getLongitude() == null)
			return false;

		return true;
	}

	private List<TaxifoneAddress> listPreLoaded() {
		List<TaxifoneAddress> result = new ArrayList<>();

		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		String jsonFavorites = config.getFavoritos();
		if (!StringUtils.isNullOrEmpty(jsonFavorites)) {
			try {
				// A bad element doesn't stop the loop, because createTaxifoneAddress catches its
				// own errors. An unparsable array string is logged and leaves the result empty.
				JSONArray jsonArray = new JSONArray(jsonFavorites);
				for (int i = 0; i < jsonArray.length(); i++) {
					TaxifoneAddress taxifoneAddress = createTaxifoneAddress(jsonArray.getJSONObject(i));
					if (taxifoneAddress != null)
						result.add(taxifoneAddress);
				}
			} catch (Exception e) {
				Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favoritos", e);
			}
		}

		return Stream.of(result)
			.filter(this::isFavoriteValid)
			.toList();
	}

	/**
	 * Builds an android Address from the same JSON keys. A missing or mistyped key stops filling
	 * and returns the object with only the earlier fields set.
	 */
	private Address createAddress(JSONObject favoriteJson) {
		Address favoriteAddress = null;
		try {

			favoriteAddress = new Address(Locale.getDefault());
			favoriteAddress.setThoroughfare(favoriteJson.getString("logradouro"));
			favoriteAddress.setSubThoroughfare(favoriteJson.getString("numero"));
			favoriteAddress.setSubLocality(favoriteJson.getString("bairro"));
			favoriteAddress.setSubAdminArea(favoriteJson.getString("cidade"));
			favoriteAddress.setAdminArea(favoriteJson.getString("estado"));
			favoriteAddress.setCountryName("Brasil");
			favoriteAddress.setPostalCode(favoriteJson.getString("cep"));
			favoriteAddress.setLatitude(favoriteJson.getDouble("latitude"));
			favoriteAddress.setLongitude(favoriteJson.getDouble("longitude"));

		} catch (Exception e) {
			Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favorito", e);
		}
		return favoriteAddress;
	}

	/**
	 * The object exists before the reads, so the first missing or mistyped key stops filling and a
	 * partly set object is returned, not null. The filter in listPreLoaded drops any left without
	 * both coordinates. The country is always "Brasil".
	 */
	private TaxifoneAddress createTaxifoneAddress(JSONObject favoriteJson) {
		TaxifoneAddress taxifoneAddress = null;
		try {

			taxifoneAddress = new TaxifoneAddress();
			taxifoneAddress.setName(favoriteJson.getString("nome"));
			taxifoneAddress.setStreet(favoriteJson.getString("logradouro"));
			taxifoneAddress.setNumber(favoriteJson.getString("numero"));
			taxifoneAddress.setNeighborhood(favoriteJson.getString("bairro"));
			taxifoneAddress.setCity(favoriteJson.getString("cidade"));
			taxifoneAddress.setState(favoriteJson.getString("estado"));
			taxifoneAddress.setCountry("Brasil");
			taxifoneAddress.setPostalCode(favoriteJson.getString("cep"));
			taxifoneAddress.setLatitude(favoriteJson.getDouble("latitude"));
			taxifoneAddress.setLongitude(favoriteJson.getDouble("longitude"));

		} catch (Exception e) {
			Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favorito", e);
		}
		return taxifoneAddress;
	}

	/**
	 * Reads the older JSON under "favorites" (fields named like android Address's m-prefixed
	 * members) and copies each into a TaxifoneAddress. It replaces the stored list wholesale
	 * rather than merging. The old key is deleted only after the write, so any exception leaves it
	 * in place for another attempt.
	 */
	public void migrateOldFavorites() {
		try {
			String oldFavoritesJson = PreferencesUtils.getString("favorites");
			Log.d(TAG, "favoritos antigos: " + oldFavoritesJson);
			if (StringUtils.isNullOrEmpty(oldFavoritesJson))
				return;

			MigrationFavorite oldFav = new Gson().fromJson(oldFavoritesJson, MigrationFavorite.class);
			if (oldFav == null || oldFav.list == null || oldFav.list.isEmpty())
				return;

			List<TaxifoneAddress> newList = new ArrayList<>();
			for (MigrationFavoriteAddress oldFavAdd : oldFav.list) {
				TaxifoneAddress newAdd = new TaxifoneAddress();

				MigrationAddress oldAdd = oldFavAdd.address;
				newAdd.setName(oldFavAdd.name);
				newAdd.setPlaceName(oldAdd.mFeatureName);
				newAdd.setStreet(oldAdd.mThoroughfare);
				newAdd.setNumber(oldAdd.mSubThoroughfare);
				newAdd.setNeighborhood(oldAdd.mSubLocality);
				newAdd.setCity(oldAdd.mSubAdminArea);
				newAdd.setState(oldAdd.mAdminArea);
				newAdd.setCountry(oldAdd.mCountryName);
				newAdd.setPostalCode(oldAdd.mPostalCode);
				newAdd.setLatitude(oldAdd.mLatitude);
				newAdd.setLongitude(oldAdd.mLongitude);

				newList.add(newAdd);
			}

			Preferences.setFavoriteAddressList(newList);
			PreferencesUtils.remove("favorites");

		} catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
		}
	}

	/**
	 * Only entries with both coordinates reach the database; the rest are lost when the list is
	 * cleared. Clearing runs after insertAll returns, so a thrown insert leaves the preferences
	 * intact.
	 */
	public void migratePrefFavorites() {
		List<TaxifoneAddress> favorites = list();
		if (favorites.isEmpty())
			return;
		for (TaxifoneAddress favorite : favorites)
			favorite.setType(TaxifoneAddress.TYPE_FAVORITE);

		MainDB.getInstance()
			.taxifoneAddressDao()
			.insertAll(favorites.toArray(new TaxifoneAddress[0]));

		this.favorites = new ArrayList<>();
		save();
	}

}
