/*
 * Keeps favorite and recent addresses in the local database through the address DAO, and exposes
 * the queries as RxJava types that run when subscribed. addToRecent() uses findExisting() to
 * decide whether to insert a new recent entry or raise the score of a matching one.
 * findFavoritesAndRecent() joins the favorite and recent queries into one list with favorites
 * first.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.util.LangUtil;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class TaxifoneAddressService {
	private static final String TAG = "TaxifoneAddressService";

	private static List<TaxifoneAddress> findFavoritesAndRecentCache = new ArrayList<>();


	public Completable addToRecent(TaxifoneAddress address) {
		// Mapping to Optional turns an empty Maybe into a value, so a single flatMapCompletable
		// handles both the insert path and the update path.
		return findExisting(address, TaxifoneAddress.TYPE_RECENT)
				.map(Optional::of) // se encontrou, mapeia pra Optional.of()
				.switchIfEmpty(Maybe.just(Optional.empty())) // se nao, mapeia pra Optional.empty()
				.flatMapCompletable(optional -> {
					if (optional.isEmpty()) { // se nao existe, insere uma nova
						// The caller's object is changed in place: it becomes a recent entry with
						// score 1 and no direction.
						address.setType(TaxifoneAddress.TYPE_RECENT);
						address.setScore(1);
						address.setDirection(null);
						return MainDB.getInstance().taxifoneAddressDao()
								.insertSingle(address)
								.doOnSuccess(id -> Log.d(TAG, "id gerado: " + id))
								.ignoreElement();
					} else {
						TaxifoneAddress addressExisting = optional.get(); // se existe, score += 1
						Log.d(TAG, "id encontrado: " + addressExisting.getId());
						// A null score counts as 0, so an existing entry with no score ends up at
						// 1.
						addressExisting.setScore(LangUtil.valueOrElse(addressExisting.getScore(), 0) + 1);
						addressExisting.setDirection(null);
						return MainDB.getInstance().taxifoneAddressDao().update(addressExisting);
					}
				});
	}

	public Maybe<TaxifoneAddress> findExisting(TaxifoneAddress address, String type) {
		TaxifoneAddressDao dao = MainDB.getInstance().taxifoneAddressDao();
		// Matching is tried by name, then by place name and city, then by street, number and city.
		// An address with none of these never matches and is always inserted as a new entry.
		if (!LangUtil.isNullOrEmpty(address.getName())) {
			return dao.findByNameAndType(address.getName(), type);
		} else if (!LangUtil.isNullOrEmpty(address.getPlaceName())) {
			return dao.findByPlaceNameAndCityAndType(address.getPlaceName(), address.getCity(), type);
		} else if (!LangUtil.isNullOrEmpty(address.getStreet()) && !LangUtil.isNullOrEmpty(address.getCity())) {
			return dao.findByStreetAndNumberAndCityAndType(address.getStreet(), address.getNumber(), address.getCity(), type);
		} else {
			return Maybe.empty();
		}
	}

	public Maybe<List<TaxifoneAddress>> findAllFavorite() {
		return MainDB.getInstance()
				.taxifoneAddressDao()
				.findAllByType(TaxifoneAddress.TYPE_FAVORITE);
	}

	public Maybe<List<TaxifoneAddress>> findAllRecent() {
		return MainDB.getInstance()
				.taxifoneAddressDao()
				.findAllByType(TaxifoneAddress.TYPE_RECENT);
	}

	public Single<List<TaxifoneAddress>> findFavoritesAndRecent(int limitFavorite, int limitRecent) {
		TaxifoneAddressDao dao = MainDB.getInstance().taxifoneAddressDao();
		// concatWith runs the favorite query before the recent one, so favorites come first, and
		// reduce joins the two lists. When neither query emits, an empty list is returned instead
		// of an error from toSingle().
		return dao.findAllByTypeLimiting(TaxifoneAddress.TYPE_FAVORITE, limitFavorite)
				.concatWith(dao.findAllByTypeLimiting(TaxifoneAddress.TYPE_RECENT, limitRecent))
				.reduce((l1, l2) -> Stream.concat(Stream.of(l1), Stream.of(l2)).collect(Collectors.toList()))
				.switchIfEmpty(Maybe.just(new ArrayList<>()))
				.toSingle();
	}

	public Single<List<TaxifoneAddress>> findFavoritesAndRecent(boolean fromCache) {
		// Uses limits of 50 favorites and 50 recents, so at most 100 entries are returned.
		return findFavoritesAndRecent(50, 50);
	}

	private static void updateFavoritesAndRecentCache(List<TaxifoneAddress> updatedCache) throws Exception {
		findFavoritesAndRecentCache = new ArrayList<>(updatedCache);
	}
}
