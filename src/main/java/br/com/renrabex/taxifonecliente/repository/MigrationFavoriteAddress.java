/*
 * One stored favorite in the old format: its name and the address as Gson wrote it.
 */
package br.com.renrabex.taxifonecliente.repository;

class MigrationFavoriteAddress {

	String name;
	MigrationAddress address;
}
