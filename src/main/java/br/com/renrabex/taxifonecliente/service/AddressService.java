/*
 * Converts addresses between Android Address objects, the app's TaxifoneAddress entity and HERE or
 * Google place results, and formats them into display strings. It also measures distances and
 * compares coordinates. Fields that Address has no slot for travel in its extras Bundle under the
 * ADDRESS_EXTRA_* keys. Setters write those keys and toTaxifoneAddress reads them back. Most
 * converters pass the admin area through normalizeState. applyLocationBias chains the pieces: it
 * loads favorites and recents, converts them, sorts them by distance and snaps to the nearest one
 * within 100 metres.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.DoubleUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceAddressComponent;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResult;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderAddress;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderLocation;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResult;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesAddress;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesCategory;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesLocation;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesResultItem;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and there is no instance state, so the only order that matters is that an
 * extras setter must run before the getter that reads its key.
 */
public class AddressService {

  /**
   * Keys into the Address extras Bundle. The description key is also the second fallback for the
   * place name in getPlaceNameFrom.
   */
  public static final String ADDRESS_EXTRA_DESCRIPTION = "description";
  public static final String ADDRESS_EXTRA_NAME = "name";
  public static final String ADDRESS_EXTRA_CATEGORY = "category";
  /**
   * Stored as a boolean. An absent key means the flag is unknown, and getAddressWithoutNumber
   * reports that as null.
   */
  public static final String ADDRESS_EXTRA_WITHOUT_NUMBER = "withoutNumber";
  public static final String ADDRESS_EXTRA_TAXIFONE_ADDRESS_ID = "ADDRESS_EXTRA_TAXIFONE_ADDRESS_ID";
  public static final String ADDRESS_EXTRA_TAXIFONE_ADDRESS_TYPE = "ADDRESS_EXTRA_TAXIFONE_ADDRESS_TYPE";
  public static final String ADDRESS_EXTRA_FAVORITE_NAME = "ADDRESS_EXTRA_FAVORITE_NAME";
  public static final String ADDRESS_EXTRA_FAVORITE_REFERENCE = "ADDRESS_EXTRA_FAVORITE_REFERENCE";
  public static final String ADDRESS_EXTRA_PLACE_SUBTITLE = "placeSubtitle";

  /**
   * @return True if origin or destination is inside of a standard city, false otherwise
   */
  public static boolean isStandardCity(Address address, ConfigResponse config) {
    // The sub-admin area is used as the city and the admin area as the state. Every configured
    // tariff city is paired with the one configured tariff state.
    return isCityInList(address.getSubAdminArea(),
                        address.getAdminArea(),
                        config.getTarifaCidadeList(),
                        config.getTarifaEstado());
  }

  /**
   * Verify if the state and city of an address exists inside of a list of states and cities.
   * @return True if the city and state matches with one item of the list or false if it not exists
   */
  public static boolean isCityInList(String addressCity, String addressState, List<String> list, String listState) {
    // Linear scan that returns on the first match. An empty list yields false.
    for (int i = 0; i < list.size(); i++) {
      String currentCity = list.get(i);

      if (isSameCity(addressCity, addressState,
          currentCity, listState)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSameCity(String city1,
                                   String state1,
                                   String city2,
                                   String state2) {
    // The state is compared first, so a state mismatch short-circuits the city comparison.
    return StringUtils.equalsIgnoreCaseAndAccents(state1, state2)
        && StringUtils.equalsIgnoreCaseAndAccents(city1, city2);
  }

  public static boolean isOriginOrDestinationValid(Address address) {
    // An address counts only if it is non-null and has an admin area. Street, number and city are
    // not required.
    return address != null && !StringUtils.isNullOrEmpty(address.getAdminArea());
  }

  /**
   * Keeps points within maxDistanceMeters of latLng and returns them nearest first as pt-BR
   * Addresses with no origin data. Example: points at 50 m, 300 m and 20 m with a maximum of 100
   * return the 20 m point and then the 50 m point.
   */
  public static List<Address> filterByDistanceAndSortAndMapToAddress(int maxDistanceMeters, LatLng latLng, List<PointOfInterest> pointOfInterests) {

    return Stream.of(pointOfInterests)
                 .map(p -> {
                   // Location.distanceBetween writes the distance in metres into results[0]. One
                   // slot is enough because the bearings are not needed.
                   float[] results = new float[]{0};
                   Location.distanceBetween(latLng.latitude, latLng.longitude, p.lat, p.lng, results);
                   // Pairs each point with its distance, so the filter and the sort reuse a single
                   // computation.
                   return new Object[]{p, results[0]};
                 })
                 .filter(r -> (float) r[1] <= maxDistanceMeters)
                 .sorted((a, b) -> Float.compare((float) a[1], (float) b[1]))
                 .map(a -> createPointOfInterestAddress((PointOfInterest) a[0], new Locale("pt", "BR"), null))
                 .toList();
  }

  /**
   * The point name goes into the thoroughfare. defaultLocale wins when it is non-null; otherwise
   * the locale comes from originAddressLookup, so at least one of the two must be non-null.
   */
  public static Address createPointOfInterestAddress(PointOfInterest point, Locale defaultLocale,
                                                     Address originAddressLookup) {
    Locale locale = defaultLocale != null ? defaultLocale : originAddressLookup.getLocale();
    Address address = new Address(locale);
    address.setLatitude(point.lat);
    address.setLongitude(point.lng);
    address.setThoroughfare(point.name);
    // The description is stored only when it is non-empty, so an extras bundle is created only
    // when there is something to put in it.
    if (!StringUtils.isNullOrEmpty(point.descr)) {
      setAddressDescription(address, point.descr);
    }

    // The point inherits neighbourhood, city, state and postal code from the origin lookup. Street
    // number and country are not copied.
    if (originAddressLookup != null) {
      address.setSubLocality(originAddressLookup.getSubLocality());
      address.setSubAdminArea(originAddressLookup.getSubAdminArea());
      address.setAdminArea(originAddressLookup.getAdminArea());
      address.setPostalCode(originAddressLookup.getPostalCode());
    }
    return address;
  }

  /**
   * Returns the nearest point within 200 metres, or an empty Optional when none is that close.
   * Example: points at 150 m and 90 m give the 90 m one. Each kept point's distance is computed
   * twice, once in the filter and once in the map.
   */
  public static Optional<PointOfInterest> getNearPointOfInterest(LatLng currentLocation, List<PointOfInterest> pointOfInterests) {
    return Stream.of(pointOfInterests)
                 .filter(p -> distanceBetween(currentLocation, new LatLng(p.lat, p.lng)) <= 200)
                 .map(p -> new Object[]{distanceBetween(currentLocation, new LatLng(p.lat, p.lng)), p})
                 .sorted((a, b) -> Double.compare((double) a[0], (double) b[0]))
                 .findFirst()
                 .map(a -> (PointOfInterest) a[1]);
  }

  /**
   * Joins the name, street number and city to a very readable string
   * e.g. Parada do Metrô, Joaquim Nabuco, 210, Taguatinga, Recife, PE
   *
   * @return The joined string of the address
   */
  public static String format(Address address) {
    // Order is feature name, then street with number, then neighbourhood, city and state. Null or
    // empty parts are skipped.
    List<String> values = new ArrayList<>();

    if (!LangUtil.isNullOrEmpty(address.getFeatureName())) {
      // Abbreviations are expanded only in the feature name and the street, not in the area
      // fields.
      values.add(replaceAbbreviations(address.getFeatureName()));
    }

    if (!LangUtil.isNullOrEmpty(address.getThoroughfare())) {
      String thoroughfareAndNumber = replaceAbbreviations(address.getThoroughfare());
      String subThoroughfare = address.getSubThoroughfare();
      if (!LangUtil.isNullOrEmpty(subThoroughfare)) {
        thoroughfareAndNumber += ", " + subThoroughfare;
      }
      // Avoids repeating a street that equals the feature name. Example: feature "Rua A" and
      // thoroughfare "R. A" with no number both become "Rua A", so it is listed once.
      if (!values.contains(thoroughfareAndNumber)) {
        values.add(thoroughfareAndNumber);
      }
    }

    if (!LangUtil.isNullOrEmpty(address.getSubLocality())) {
      values.add(address.getSubLocality());
    }

    if (!LangUtil.isNullOrEmpty(address.getSubAdminArea())) {
      values.add(address.getSubAdminArea());
    }

    if (!LangUtil.isNullOrEmpty(address.getAdminArea())) {
      values.add(address.getAdminArea());
    }

    // An address with no filled parts yields an empty string.
    return TextUtils.join(", ", values);
  }

  /**
   * Format the address without the feature name.
   */
  public static String formatWithoutPlaceName(Address address) {

    // Same order as format but without the feature name, the abbreviation expansion or the
    // duplicate check.
    List<String> parts = new ArrayList<>();

    if (!LangUtil.isNullOrEmpty(address.getThoroughfare())) {
      String thoroughfare = address.getThoroughfare();
      String subThoroughfare = address.getSubThoroughfare();
      if (!LangUtil.isNullOrEmpty(subThoroughfare)) {
        // The number is appended to the street with a comma, and only when a street exists. A
        // number alone is dropped here.
        thoroughfare += ", " + subThoroughfare;
      }
      parts.add(thoroughfare);
    }

    if (!LangUtil.isNullOrEmpty(address.getSubLocality())) {
      parts.add(address.getSubLocality());
    }

    if (!LangUtil.isNullOrEmpty(address.getSubAdminArea())) {
      parts.add(address.getSubAdminArea());
    }

    if (!LangUtil.isNullOrEmpty(address.getAdminArea())) {
      parts.add(address.getAdminArea());
    }

    return TextUtils.join(", ", parts);
  }

  /**
   * Joins the street and number to a very readable string
   * e.g. Joaquim Nabuco, 210
   *
   * @return The joined string of the address
   */
  public static String formatStreetAndNumber(Address address) {
    // Unlike formatWithoutPlaceName, the number is kept even without a street. Only "210" yields
    // "210".
    List<String> values = new ArrayList<>();

    if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
      values.add(address.getThoroughfare());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
      values.add(address.getSubThoroughfare());
    }

    return TextUtils.join(", ", values);
  }

  /**
   * Format the first part of the address with flexibility to accept google places addresses.
   * Format: PlaceName, Thoroughfare, SubThoroughfare
   */
  public static String formatFirstPartWithPlaceName(Address address) {
    // There is no duplicate check, so a feature name equal to the street appears twice.
    List<String> values = new ArrayList<>();

    if (!StringUtils.isNullOrEmpty(address.getFeatureName())) {
      values.add(address.getFeatureName());
    }

    if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
      values.add(address.getThoroughfare());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
      values.add(address.getSubThoroughfare());
    }

    return TextUtils.join(", ", values);
  }

  /**
   * Area-only part: neighbourhood, city, state. Each is skipped when null or empty.
   */
  public static String formatWithoutStreet(Address address) {
    List<String> values = new ArrayList<>();

    if (!StringUtils.isNullOrEmpty(address.getSubLocality())) {
      values.add(address.getSubLocality());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubAdminArea())) {
      values.add(address.getSubAdminArea());
    }

    if (!StringUtils.isNullOrEmpty(address.getAdminArea())) {
      values.add(address.getAdminArea());
    }

    return TextUtils.join(", ", values);
  }

  /**
   * Joins the thoroughfare, street sub number, neighborhood, city and state to a more readable string
   * e.g. Joaquim Nabuco, 210, Taguatinga, Recife, PE
   *
   * @return The joined string of the address
   */
  public static String compactDescription(Address address) {

    // Same fields as formatWithoutPlaceName, with the number as its own element rather than
    // attached to the street, so a number without a street still appears.
    List<String> values = new ArrayList<>();

    if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
      values.add(address.getThoroughfare());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
      values.add(address.getSubThoroughfare());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubLocality())) {
      values.add(address.getSubLocality());
    }

    if (!StringUtils.isNullOrEmpty(address.getSubAdminArea())) {
      values.add(address.getSubAdminArea());
    }

    if (!StringUtils.isNullOrEmpty(address.getAdminArea())) {
      values.add(address.getAdminArea());
    }

    return TextUtils.join(", ", values);
  }

  /**
   * Returns the existing extras or a new Bundle. The new Bundle is not attached, so callers must
   * pass it to setExtras for their value to persist.
   */
  private static Bundle getAddressExtras(Address address) {
    return address.getExtras() == null ? new Bundle() : address.getExtras();
  }

  /**
   * Fetches or creates the bundle, puts the key, then reattaches it. Every setter below follows
   * this pattern.
   */
  public static void setAddressDescription(Address address, String description) {
    Bundle bundle = getAddressExtras(address);
    bundle.putString(ADDRESS_EXTRA_DESCRIPTION, description);
    address.setExtras(bundle);
  }

  /**
   * Returns "" when there are no extras, but null when extras exist without this key. Callers can
   * receive either.
   */
  public static String getAddressDescription(Address address) {
    if (address.getExtras() != null) {
      return address.getExtras().getString(ADDRESS_EXTRA_DESCRIPTION);
    }
    return "";
  }

  /**
   * Stores a custom value as the subtitle of address place. And it OVERRIDE the getPlaceSubtitle method.
   */
  public static void setPlaceSubtitle(Address address, String value) {
    // Stores the value even when it is null or empty. getPlaceSubtitle treats empty as unset.
    Bundle bundle = getAddressExtras(address);
    bundle.putString(ADDRESS_EXTRA_PLACE_SUBTITLE, value);
    address.setExtras(bundle);
  }

  /**
   * Return the description to show.
   * If is set as extra return that value, the first address line otherwise.
   */
  public static String getPlaceSubtitle(Address address) {
    // Falls back to the first address line when the extra is missing or empty, and to "" when that
    // line is also empty.
    if(address.getExtras() == null || StringUtils.isNullOrEmpty(address.getExtras().getString(ADDRESS_EXTRA_PLACE_SUBTITLE))) {
      if(!StringUtils.isNullOrEmpty(address.getAddressLine(0))) {
        return address.getAddressLine(0);
      }

      return "";
    }

    // The "" default guards the case where extras exist but the key was removed between the
    // checks.
    return address.getExtras().getString(ADDRESS_EXTRA_PLACE_SUBTITLE, "");
  }

  /**
   * true and false are stored. null removes the key so the getter reports null again. Only the put
   * branch reattaches the bundle.
   */
  public static void setAddressWithoutNumber(Address address, Boolean withoutNumber) {
    Bundle bundle = getAddressExtras(address);

    if (withoutNumber == null) {
      bundle.remove(ADDRESS_EXTRA_WITHOUT_NUMBER);
    } else {
      bundle.putBoolean(ADDRESS_EXTRA_WITHOUT_NUMBER, withoutNumber);
      address.setExtras(bundle);
    }
  }

  /**
   * Three-state result: containsKey tells "never set" (null) apart from an explicit false.
   */
  public static Boolean getAddressWithoutNumber(Address address) {
    Bundle bundle = address.getExtras();
    if (bundle != null && bundle.containsKey(ADDRESS_EXTRA_WITHOUT_NUMBER)) {
      return bundle.getBoolean(ADDRESS_EXTRA_WITHOUT_NUMBER, false);
    } else {
      return null;
    }
  }

  public static void setAddressName(Address address, String name) {
    Bundle bundle = getAddressExtras(address);
    bundle.putString(ADDRESS_EXTRA_NAME, name);
    address.setExtras(bundle);
  }

  /**
   * Same null-versus-"" behaviour as getAddressDescription.
   */
  public static String getAddressName(Address address) {
    if (address.getExtras() != null) {
      return address.getExtras().getString(ADDRESS_EXTRA_NAME);
    }
    return "";
  }

  /**
   * Holds the id of the first HERE category in toAndroidAddress(HerePlacesResultItem, String).
   */
  public static void setAddressCategory(Address address, String category) {
    Bundle bundle = getAddressExtras(address);
    bundle.putString(ADDRESS_EXTRA_CATEGORY, category);
    address.setExtras(bundle);
  }

  /**
   * toTaxifoneAddress does not copy this value.
   */
  public static void setFavoriteName(Address address, String name) {
    Bundle bundle = getAddressExtras(address);

    bundle.putString(ADDRESS_EXTRA_FAVORITE_NAME, name);
    address.setExtras(bundle);
  }

  /**
   * toTaxifoneAddress does not copy this reference either.
   */
  public static void setFavoriteReference(Address address, String id) {
    Bundle bundle = getAddressExtras(address);

    bundle.putString(ADDRESS_EXTRA_FAVORITE_REFERENCE, id);
    address.setExtras(bundle);
  }

  /**
   * Category of a here place
   */
  public static String getAddressCategory(Address address) {
    // Returns "" both when there are no extras and when the key is absent.
    if (address.getExtras() != null) {
      return address.getExtras().getString(ADDRESS_EXTRA_CATEGORY, "");
    }
    return "";
  }

  public static void setTaxifoneAddressId(Address address, long addressId) {
    Bundle bundle = getAddressExtras(address);
    bundle.putLong(ADDRESS_EXTRA_TAXIFONE_ADDRESS_ID, addressId);
    address.setExtras(bundle);
  }

  /**
   * 0 means "no id". It is returned when there are no extras, when the key is absent, and for
   * entities whose id was null, because toAndroidAddress skips storing a null id.
   */
  public static long getTaxifoneAddressId(Address address) {
    long idAddress = 0;
    if (address.getExtras() != null) {
      idAddress = address.getExtras().getLong(ADDRESS_EXTRA_TAXIFONE_ADDRESS_ID, 0l);
    }

    return idAddress;
  }

  public static void setTaxifoneAddressType(Address address, String addressType) {
    Bundle bundle = getAddressExtras(address);
    bundle.putString(ADDRESS_EXTRA_TAXIFONE_ADDRESS_TYPE, addressType);
    address.setExtras(bundle);
  }

  /**
   * Defaults to "" in both missing cases.
   */
  public static String getTaxifoneAddressType(Address address) {
    String taxifoneAddressType = "";
    if (address.getExtras() != null) {
      taxifoneAddressType = address.getExtras().getString(ADDRESS_EXTRA_TAXIFONE_ADDRESS_TYPE, "");
    }

    return taxifoneAddressType;
  }

  /**
   * Convert TaxifoneAddress to Android Address
   */
  public static Address toAndroidAddress(TaxifoneAddress taxifoneAddress) {
    // The locale is always pt-BR, whatever the entity's country.
    Address address = new Address(new Locale("pt", "BR"));

    // A null id is skipped, so getTaxifoneAddressId later reports 0 for this address.
    if (taxifoneAddress.getId() != null) {
      setTaxifoneAddressId(address, taxifoneAddress.getId());
    }

    setTaxifoneAddressType(address, taxifoneAddress.getType());

    setAddressName(address, taxifoneAddress.getName());

    address.setFeatureName(taxifoneAddress.getPlaceName());
    setPlaceSubtitle(address, taxifoneAddress.getPlaceSubtitle());

    setAddressDescription(address, taxifoneAddress.getDescription());

    address.setThoroughfare(taxifoneAddress.getStreet());
    address.setSubThoroughfare(taxifoneAddress.getNumber());
    // A null withoutNumber removes the key rather than storing false.
    setAddressWithoutNumber(address, taxifoneAddress.isWithoutNumber());

    address.setSubLocality(taxifoneAddress.getNeighborhood());

    address.setSubAdminArea(taxifoneAddress.getCity());

    // Prefers the state code over the state name. Example: an empty code and a state name put the
    // name into the admin area, then normalizeState tries to swap it for a two-letter code.
    String adminArea = StringUtils.isNullOrEmpty(taxifoneAddress.getStateCode()) ? taxifoneAddress.getState() : taxifoneAddress.getStateCode();
    address.setAdminArea(adminArea);
    normalizeState(address);

    address.setCountryName(taxifoneAddress.getCountry());

    address.setPostalCode(taxifoneAddress.getPostalCode());

    // Missing coordinates become 0, so such an address is placed at latitude 0, longitude 0 and
    // sorts by that point in sortByDistance.
    double latitude = taxifoneAddress.getLatitude() == null ? 0 : taxifoneAddress.getLatitude();
    address.setLatitude(latitude);
    double longitude = taxifoneAddress.getLongitude() == null ? 0 : taxifoneAddress.getLongitude();
    address.setLongitude(longitude);

    return address;
  }

  /**
   * Convert Android Address to TaxifoneAddress
   */
  public static TaxifoneAddress toTaxifoneAddress(Address address) {
    // A null address maps to null.
    if (address == null) return null;
    TaxifoneAddress taxifoneAddress = new TaxifoneAddress();

    taxifoneAddress.setName(getAddressName(address));

    // Place name falls back from the feature name, to the description extra, to the street.
    taxifoneAddress.setPlaceName(getPlaceNameFrom(address));
    taxifoneAddress.setPlaceSubtitle(getPlaceSubtitle(address));

    taxifoneAddress.setDescription(getAddressDescription(address));

    taxifoneAddress.setStreet(address.getThoroughfare());
    taxifoneAddress.setNumber(address.getSubThoroughfare());
    taxifoneAddress.setWithoutNumber(getAddressWithoutNumber(address));

    taxifoneAddress.setNeighborhood(address.getSubLocality());

    taxifoneAddress.setCity(address.getSubAdminArea());

    // State and stateCode both receive the same admin area, so any difference between them does
    // not survive a round trip through toAndroidAddress.
    taxifoneAddress.setState(address.getAdminArea());
    taxifoneAddress.setStateCode(address.getAdminArea());
    taxifoneAddress.setCountry(address.getCountryName());
    taxifoneAddress.setCountryCode(address.getCountryCode());

    // Address.getLatitude throws IllegalStateException when latitude was never set. The catch then
    // leaves both coordinates unset, because longitude is read after latitude.
    try {
      taxifoneAddress.setLatitude(address.getLatitude());
      taxifoneAddress.setLongitude(address.getLongitude());
    } catch (Exception e) {
    }
    return taxifoneAddress;
  }

  /**
   * Each fallback is used only when the previous one is null or empty. The final street value may
   * itself be null.
   */
  private static String getPlaceNameFrom(Address address) {
    if (!StringUtils.isNullOrEmpty(address.getFeatureName())) {
      return address.getFeatureName();
    } else if (address.getExtras() != null && !StringUtils
        .isNullOrEmpty(address.getExtras().getString(ADDRESS_EXTRA_DESCRIPTION))) {
      return address.getExtras().getString(ADDRESS_EXTRA_DESCRIPTION);
    } else {
      return address.getThoroughfare();
    }
  }

  /**
   * A HERE place becomes a pt-BR Address whose feature name is the place name and whose
   * description extra is the HERE address text.
   */
  public static Address toAndroidAddress(HerePlacesResultItem resultItem, String description) {
    HerePlacesLocation location = resultItem.getLocation();
    HerePlacesAddress herePlacesAddress = location.getAddress();

    Address address = new Address(new Locale("pt", "BR"));
    address.setFeatureName(resultItem.getName());

    if (description != null) {
      setPlaceSubtitle(address, description);
    }

    setAddressDescription(address, herePlacesAddress.getText());
    address.setThoroughfare(herePlacesAddress.getStreet());
    address.setSubThoroughfare(herePlacesAddress.getHouse());
    address.setSubLocality(herePlacesAddress.getDistrict());
    address.setSubAdminArea(herePlacesAddress.getCity());
    address.setAdminArea(herePlacesAddress.getState());
    // Runs after setAdminArea so a full state name can be replaced by its code.
    normalizeState(address);
    address.setCountryCode(herePlacesAddress.getCountryCode());
    address.setCountryName(herePlacesAddress.getCountry());
    address.setPostalCode(herePlacesAddress.getPostalCode());
    // The position list holds latitude at index 0 and longitude at index 1. The cast unboxes each
    // element.
    address.setLatitude((double) location.getPosition().get(0));
    address.setLongitude((double) location.getPosition().get(1));
    // Only the first category id is kept; a missing or empty list leaves the category extra unset.
    if (resultItem.getCategories() != null && !resultItem.getCategories().isEmpty()) {
      HerePlacesCategory category = resultItem.getCategories().get(0);
      setAddressCategory(address, category.getId());
    }
    return address;
  }

  /**
   * The HERE label becomes the description extra. The feature name and subtitle are derived at the
   * end from the other fields.
   */
  public static Address toAndroidAddress(HereGeocoderResult resultItem) {
    HereGeocoderLocation location = resultItem.getLocation();
    HereGeocoderAddress herePlacesAddress = location.getAddress();

    Address address = new Address(new Locale("pt", "BR"));

    setAddressDescription(address, herePlacesAddress.getLabel());
    address.setThoroughfare(herePlacesAddress.getStreet());
    address.setSubThoroughfare(herePlacesAddress.getHouseNumber());
    address.setSubLocality(herePlacesAddress.getDistrict());
    address.setSubAdminArea(herePlacesAddress.getCity());
    // State is preferred. The county fallback is not passed through normalizeState.
    if (herePlacesAddress.getState() != null) {
      address.setAdminArea(herePlacesAddress.getState());
      normalizeState(address);
    } else if (herePlacesAddress.getCounty() != null) {
      address.setAdminArea(herePlacesAddress.getCounty());
    }
    // The same country value is written as both the code and the name.
    address.setCountryCode(herePlacesAddress.getCountry());
    address.setCountryName(herePlacesAddress.getCountry());
    address.setPostalCode(herePlacesAddress.getPostalCode());
    address.setLatitude(location.getDisplayPosition().getLatitude());
    address.setLongitude(location.getDisplayPosition().getLongitude());

    // Must run after every field is set, because computePlaceName and computePlaceSubtitle work
    // from the converted entity. The feature name is still unset here, so the entity's place name
    // comes from the label or the street.
    TaxifoneAddress taxifoneAddress = toTaxifoneAddress(address);
    address.setFeatureName(taxifoneAddress.computePlaceName());
    setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());

    return address;
  }

  /**
   * Unlike the other converters, this one does not call normalizeState and does not set a
   * description extra.
   */
  public static Address toAndroidAddress(GooglePlaceDetailsResult resultItem, String subtitle) {
    Address address = new Address(new Locale("pt", "BR"));

    address.setFeatureName(resultItem.getName());

    if (subtitle != null) {
      setPlaceSubtitle(address, subtitle);
    }

    // A component can carry several types. A later component with the same type overwrites an
    // earlier one.
    for (GooglePlaceAddressComponent googlePlaceAddressComponent : resultItem.getAddressComponents()) {
      if (googlePlaceAddressComponent.getTypes().contains("route")) {
        address.setThoroughfare(googlePlaceAddressComponent.getLongName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("street_number")) {
        address.setSubThoroughfare(googlePlaceAddressComponent.getLongName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("sublocality_level_1")) {
        address.setSubLocality(googlePlaceAddressComponent.getLongName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("administrative_area_level_2")) {
        address.setSubAdminArea(googlePlaceAddressComponent.getLongName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("administrative_area_level_1")) {
        // The state takes the short name, while the other fields take the long name.
        address.setAdminArea(googlePlaceAddressComponent.getShortName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("country")) {
        address.setCountryName(googlePlaceAddressComponent.getLongName());
        address.setCountryCode(googlePlaceAddressComponent.getShortName());
      }

      if (googlePlaceAddressComponent.getTypes().contains("postal_code")) {
        address.setPostalCode(googlePlaceAddressComponent.getLongName());
      }
    }

    address.setLatitude(resultItem.getGeometry().getLocation().getLat());
    address.setLongitude(resultItem.getGeometry().getLocation().getLng());

    // The place types are joined with spaces into the premises field, which otherwise stays unset.
    if (resultItem.getTypes() != null && !resultItem.getTypes().isEmpty()) {
      address.setPremises(TextUtils.join(" ", resultItem.getTypes()));
    }

    return address;
  }

  /**
   * Distance in metres, from Location.distanceTo widened from float to double. The provider string
   * is empty because only the coordinates matter.
   */
  public static double distanceBetween(LatLng myLatLng, LatLng anotherLatLng) {
    Location startPoint = new Location("");
    startPoint.setLatitude(myLatLng.latitude);
    startPoint.setLongitude(myLatLng.longitude);

    Location endPoint = new Location("");
    endPoint.setLatitude(anotherLatLng.latitude);
    endPoint.setLongitude(anotherLatLng.longitude);

    return startPoint.distanceTo(endPoint);
  }

  /**
   * A null admin area and a recognised two-letter code are left unchanged. Anything else is looked
   * up as a state name, and the original is kept when no code is found.
   */
  public static void normalizeState(Address address) {
    String adminArea = address.getAdminArea();
    if(adminArea == null) {
      return;
    }

    if (adminArea.length() == 2 && BrazilUtils.stateExists(adminArea)) {
      return;
    }

    // An empty admin area skips the lookup.
    if (!StringUtils.isNullOrEmpty(address.getAdminArea())) {
      String stateCodeStateName = BrazilUtils.stateNameToCode(adminArea);
      if (!StringUtils.isNullOrEmpty(stateCodeStateName)) {
        address.setAdminArea(stateCodeStateName);
      }
    }
  }

  /**
   * Compares coordinates rounded to five decimals via string formatting. Example: latitudes
   * 1.234564 and 1.234561 both format as 1.23456 and match. Both sides use the same default
   * locale, so the strings stay comparable.
   */
  public static boolean isSameLocation(LatLng latLng1, LatLng latLng2) {
    String s1 = String.format("%.5f,%.5f", latLng1.latitude, latLng1.longitude);
    String s2 = String.format("%.5f,%.5f", latLng2.latitude, latLng2.longitude);
    return s1.equals(s2);
  }

  /**
   * Sorts in place, nearest first. A null reference point leaves the order unchanged.
   */
  public static void sortByDistance(List<Address> addresses, final LatLng latLng) {
    if(latLng == null) {
      return;
    }

    final Location currentLocation = new Location("");
    currentLocation.setLatitude(latLng.latitude);
    currentLocation.setLongitude(latLng.longitude);
    Collections.sort(addresses, (addr1, addr2) -> {
      // Each comparison rebuilds both Locations and recomputes both distances.
      float distance1 = addressToLocation(addr1, "").distanceTo(currentLocation);
      float distance2 = addressToLocation(addr2, "").distanceTo(currentLocation);
      return Float.valueOf(distance1).compareTo(distance2);
    });
  }

  public static Location addressToLocation(Address address, String provider) {
    Location location = new Location(provider);
    location.setLatitude(address.getLatitude());
    location.setLongitude(address.getLongitude());
    return location;
  }

  /**
   * The catch covers Address.getLatitude or getLongitude throwing when the coordinates were never
   * set. A null address also gets defaultValue.
   */
  public static LatLng addressToLatLng(Address address, LatLng defaultValue) {
    try {
      return address != null ? new LatLng(address.getLatitude(), address.getLongitude()) : defaultValue;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static Location latLngToLocation(LatLng latLng, String provider) {
    Location location = new Location(provider);
    location.setLatitude(latLng.latitude);
    location.setLongitude(latLng.longitude);
    return location;
  }

  /**
   * Uses four decimal places by default.
   */
  public static boolean isSameLatLng(LatLng latLng1, LatLng latLng2) {
    return isSameLatLng(latLng1, latLng2, 4);
  }

  /**
   * Both coordinates must match after DoubleUtil.round at the given number of decimal places.
   */
  public static boolean isSameLatLng(LatLng latLng1, LatLng latLng2, int decimalPlaces) {
    double latitude1 = DoubleUtil.round(latLng1.latitude, decimalPlaces);
    double latitude2 = DoubleUtil.round(latLng2.latitude, decimalPlaces);
    double longitude1 = DoubleUtil.round(latLng1.longitude, decimalPlaces);
    double longitude2 = DoubleUtil.round(latLng2.longitude, decimalPlaces);

    return latitude1 == latitude2 && longitude1 == longitude2;
  }

  /**
   * Null or empty input gives "". Both patterns are regexes matched anywhere in the text. Example:
   * "Av. Brasil" gives "Avenida Brasil" and "R. Sete" gives "Rua Sete".
   */
  public static String replaceAbbreviations(String address) {
    if (StringUtils.isNullOrEmpty(address)) return "";

    return address.replaceAll("R\\.", "Rua")
                  .replaceAll("Av\\.", "Avenida");
  }

  /**
   * The lookup is composed with AppSchedulers.singleIO, and the Single emits either the nearest
   * stored address's coordinates or originLatLng unchanged.
   */
  public static Single<LatLng> applyLocationBias(LatLng originLatLng) {
    return new TaxifoneAddressService()
        .findFavoritesAndRecent(true)
        .compose(AppSchedulers.singleIO())
        .map(addressList -> {
          // With no stored addresses, the origin is returned as-is. This also keeps the get(0)
          // below from running on an empty list.
          if(addressList.isEmpty()) return originLatLng;
          // Use the closest favorite or recent address when it is within 100 meters
          List<Address> androidAddresses = Stream.of(addressList)
                                                 .map(AddressService::toAndroidAddress)
                                                 .collect(Collectors.toList());
          // Sorting ascending puts the nearest address at index 0.
          AddressService.sortByDistance(androidAddresses, originLatLng);
          Address closestAddress = androidAddresses.get(0);
          LatLng latLng = new LatLng(closestAddress.getLatitude(), closestAddress.getLongitude());
          float distance = latLngToLocation(originLatLng, "").distanceTo(latLngToLocation(latLng, ""));
          // Example: the nearest stored address is 80 m away, so its coordinates are emitted. At
          // 150 m the origin is emitted instead.
          if(distance <= 100) {
            String msg = "Obter localização: usando endereço favorito ou recente: "
                + closestAddress.getFeatureName() + "; distância: " + distance;
            // Both branches log the chosen address's feature name and distance under
            // MapFragment.TAG.
            Log.d(MapFragment.TAG, msg);
            return latLng;
          } else {
            String msg = "obter localização: usando localização atual; endereço favorito ou recente mais próximo: "
                + closestAddress.getFeatureName() + "; distância: " + distance;
            Log.d(MapFragment.TAG, msg);
            return originLatLng;
          }
        });
  }
}
