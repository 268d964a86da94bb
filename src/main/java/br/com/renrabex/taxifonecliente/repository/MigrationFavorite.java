package br.com.renrabex.taxifonecliente.repository;

import java.util.List;

/**
 * Formato antigo dos favoritos guardados em "favorites", lido só para a migração.
 */
class MigrationFavorite {

	List<MigrationFavoriteAddress> list;
}
