/*
 * Room data-access interface for the locally stored TaxifoneAddress rows. Writes and lookups come
 * back as RxJava Single, Completable or Maybe values that do their work only when subscribed. The
 * one exception is insertAll, which runs at once on the calling thread. The filters and orderings
 * key on the type column, which holds TaxifoneAddress.TYPE_FAVORITE or TYPE_RECENT.
 */
package br.com.renrabex.taxifonecliente.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface TaxifoneAddressDao {

	/**
	 * The Single emits the id Room generated for the new row.
	 */
	@Insert
	Single<Long> insertSingle(TaxifoneAddress address);

	@Insert
	Completable insertCompl(TaxifoneAddress address);

	/** Síncrono: chamado direto na migração dos favoritos das preferências. */
	@Insert
	void insertAll(TaxifoneAddress... addresses);

	@Update
	Completable update(TaxifoneAddress address);

	@Delete
	Completable delete(TaxifoneAddress... addresses);

	/**
	 * Only rows of type 'favorite' are matched, so a recent address with the same name stays; the
	 * Single emits how many rows were removed.
	 */
	@Query("DELETE FROM TaxifoneAddress WHERE name = :name AND type = 'favorite'")
	Single<Integer> deleteByName(String name);

	@Query("SELECT * FROM TaxifoneAddress WHERE name = :name AND type = :type LIMIT 1")
	Maybe<TaxifoneAddress> findByNameAndType(String name, String type);

	@Query("SELECT * FROM TaxifoneAddress WHERE placeName = :placeName AND city = :city AND type = :type LIMIT 1")
	Maybe<TaxifoneAddress> findByPlaceNameAndCityAndType(String placeName, String city, String type);

	/**
	 * IS, unlike =, matches a null number against a null argument, so an address saved without a
	 * number can still be found.
	 */
	@Query("SELECT * FROM TaxifoneAddress WHERE street = :street AND number IS :number AND city = :city AND type = :type LIMIT 1")
	Maybe<TaxifoneAddress> findByStreetAndNumberAndCityAndType(String street, String number, String city, String type);

	/**
	 * Highest score first; on equal scores the row with the larger, later-generated id comes
	 * first.
	 */
	@Query("SELECT * FROM TaxifoneAddress WHERE type = :type ORDER BY score DESC, id DESC")
	Maybe<List<TaxifoneAddress>> findAllByType(String type);

	/**
	 * Same order as findAllByType, cut to the first limit rows.
	 */
	@Query("SELECT * FROM TaxifoneAddress WHERE type = :type ORDER BY score DESC, id DESC LIMIT :limit")
	Maybe<List<TaxifoneAddress>> findAllByTypeLimiting(String type, int limit);
}
