package br.com.renrabex.taxifonecliente.app;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

@Database(entities = {TaxifoneAddress.class}, version = 1, exportSchema = false)
public abstract class MainDB extends RoomDatabase {

	private static MainDB instance;

	public abstract TaxifoneAddressDao taxifoneAddressDao();

	/**
	 * Banco único da aplicação. Consultas na thread principal são permitidas porque a migração
	 * dos favoritos grava de forma síncrona ao abrir o app.
	 */
	public static synchronized MainDB getInstance() {
		if (instance == null) {
			instance = Room.databaseBuilder(TaxifoneClientApplication.getContext(), MainDB.class, "main.db")
					.allowMainThreadQueries()
					.build();
		}
		return instance;
	}
}
