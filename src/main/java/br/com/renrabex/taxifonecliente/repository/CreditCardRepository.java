/*
 * Keeps the user's saved cards as one list in preferences and converts an older stored form when
 * it is read. list() first checks the old serialized key; if it holds a non-empty list, each entry
 * is copied into the new value type, written under the new key, and the old key is removed, so
 * conversion happens once. Otherwise the list is read from the new key through a Gson TypeToken.
 * save, remove, listAliases and findByAlias all start from list(), so any of them can trigger that
 * conversion, and save and remove rewrite the whole list.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.util.Log;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.CreditCard;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CreditCardRepository {

	private static final String TAG = "CreditCardRepository";

	public static final String PREFS_KEY_SAVED_CREDIT_CARDS = "savedCreditCards";
	public static final String PREFS_KEY_SAVED_CREDIT_CARD_VALUES = "savedCreditCardValues";

	public List<CreditCardValues> list() {

		List<CreditCardValues> result = new ArrayList<>();

		// 1. tenta converter caso entidade antiga exista
		if (PreferencesUtils.contains(PREFS_KEY_SAVED_CREDIT_CARDS)) {
			// A failed read or cast drops the old key and discards any partial result, so a broken
			// old record is not retried on every call; the new key is still read below.
			try {
				ArrayList<CreditCard> oldList = (ArrayList<CreditCard>) PreferencesUtils.readSerialized(PREFS_KEY_SAVED_CREDIT_CARDS);
				if (oldList != null && !oldList.isEmpty()) {
					// 1.1 converte lista antiga em nova e salva
					result = convertOldCreditCards(oldList);
					PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, result);
					PreferencesUtils.remove(PREFS_KEY_SAVED_CREDIT_CARDS);
				}
			} catch (Exception e) {
				Log.e(LogUtil.getTag(CreditCardRepository.class), "erro ao converter cartões");
				PreferencesUtils.remove(PREFS_KEY_SAVED_CREDIT_CARDS);
				result = new ArrayList<>(); // limpa resultado
			}
		}

		// 2. carrega lista salva na entidade nova
		if (result.isEmpty()) {
			// The TypeToken keeps the element type needed to deserialize a generic list. A missing
			// key yields null, which is replaced by an empty list, so list() never returns null.
			result = PreferencesUtils.getObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, new TypeToken<ArrayList<CreditCardValues>>() {}.getType());
			if (result == null)
				result = new ArrayList<>();
		}

		return result;
	}

	public ArrayList<CreditCardValues> convertOldCreditCards(ArrayList<CreditCard> oldList) {
		ArrayList<CreditCardValues> convertedList = new ArrayList<>();
		for (CreditCard old : oldList) {
			CreditCardValues newCard = new CreditCardValues();
			newCard.setAlias(old.getAlias());
			newCard.setNetwork(old.getNetwork());
			newCard.setHolderName(old.getHolderName());
			newCard.setNumber(old.getNumber());
			newCard.setExpirationDate(old.getExpirationDate());
			newCard.setSecurityCode(old.getSecurityCode());
			convertedList.add(newCard);
		}
		return convertedList;
	}

	public List<String> listAliases() {
		List<CreditCardValues> creditCards = list();
		if (creditCards  == null || creditCards .isEmpty())
			return new ArrayList<>();

		List<String> result = new ArrayList<>();
		for (CreditCardValues cc : creditCards) {
			result.add(cc.getAlias());
		}
		return result;
	}

	public void save(CreditCardValues _creditCard) {

		List<CreditCardValues> creditCards = list();
		if (creditCards == null) {
			creditCards = new ArrayList<>();
		}

		// indexOf and remove rely on CreditCardValues.equals. An equal entry is replaced in place,
		// so order is kept: [A,B,C] saved with B' equal to B becomes [A,B',C]. Otherwise the card
		// is appended.
		int cardIndex = creditCards.indexOf(_creditCard);
		if (cardIndex >= 0) {
			creditCards.remove(_creditCard);
			creditCards.add(cardIndex, _creditCard);
		} else {
			creditCards.add(_creditCard);
		}

		PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);

	}

	public void remove(CreditCardValues _creditCard) {
		List<CreditCardValues> creditCards = list();
		if (creditCards == null) {
			creditCards = new ArrayList<>();
		}

		// Only the first equal entry is removed, and the list is written back even when nothing
		// changed.
		if (creditCards.contains(_creditCard)) {
			creditCards.remove(_creditCard);
		}

		PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
	}

	public CreditCardValues findByAlias(String _name) {
		for (CreditCardValues cc : list()) {
			// The match is exact and case-sensitive and returns the first hit; the method returns
			// null when no alias matches.
			if (cc.getAlias().equals(_name)) {
				return cc;
			}
		}
		return null;
	}

}
