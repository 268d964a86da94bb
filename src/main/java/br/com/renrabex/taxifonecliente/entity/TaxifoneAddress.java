/*
 * Room table row for an address kept on the device, either a favourite or a recent one according
 * to its type. Besides its getters and setters it builds display text. computePlaceName gives the
 * title and computePlaceSubtitle gives the subtitle, and getTitleAndSubtitle joins the two. All
 * three go through join, which drops null or empty parts, so missing fields never leave stray
 * separators.
 */
package br.com.renrabex.taxifonecliente.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

/**
 * Endereço guardado no banco local: favorito ou recente.
 */
@Entity
public class TaxifoneAddress {

	/**
	 * Values stored in the type column; the DAO's deleteByName matches the literal 'favorite', so
	 * that text and this constant must stay equal.
	 */
	public static final String TYPE_FAVORITE = "favorite";
	public static final String TYPE_RECENT = "recent";

	/**
	 * Null until Room inserts the row and assigns the next id; the DAO's ordering uses a larger id
	 * as the tie-breaker.
	 */
	@PrimaryKey(autoGenerate = true)
	private Long id;
	private String type;
	private String name;
	private String placeName;
	private String placeSubtitle;
	private String description;
	private String street;
	private String number;
	/**
	 * Boxed, so it can be null when never set; isWithoutNumber returns it as is, and unboxing a
	 * null into a boolean throws.
	 */
	private Boolean withoutNumber;
	private String neighborhood;
	private String city;
	private String state;
	private String stateCode;
	private String country;
	private String countryCode;
	private String postalCode;
	/**
	 * Latitude and longitude are boxed and set separately; getLatLng needs both.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Sort key for the DAO's list queries, highest first.
	 */
	private Integer score;
	private String direction;
	/** Referência digitada para o favorito (ex.: "portão azul"). */
	private String reference;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getPlaceSubtitle() {
		return placeSubtitle;
	}

	public void setPlaceSubtitle(String placeSubtitle) {
		this.placeSubtitle = placeSubtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Boolean isWithoutNumber() {
		return withoutNumber;
	}

	public void setWithoutNumber(Boolean withoutNumber) {
		this.withoutNumber = withoutNumber;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public LatLng getLatLng() {
		// Null when either coordinate is missing, rather than a point at zero.
		return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
	}

	public String getTitleAndSubtitle() {
		// Example: placeName "Shopping Centro", neighborhood "Centro", city "Marília", stateCode
		// "SP" gives "Shopping Centro, Centro, Marília, SP".
		return join(", ", computePlaceName(), computePlaceSubtitle());
	}

	/**
	 * Nome do lugar, ou a rua com o número quando não há nome (ou o nome é a própria rua).
	 */
	public String computePlaceName() {
		// A place name equal to the street is treated as no name, so the street gets its number
		// instead of showing alone.
		if (placeName != null && !placeName.isEmpty() && !placeName.equals(street)) {
			return placeName;
		}
		// Example: placeName "Rua A" (equal to street) and number "10" gives "Rua A, 10"; with no
		// placeName it uses street; all null gives "".
		return join(", ", placeName != null && !placeName.isEmpty() ? placeName : street, number);
	}

	/**
	 * Bairro, cidade e estado, sem as partes vazias.
	 */
	public String computePlaceSubtitle() {
		// The state code is preferred over the full state name; an empty code falls back to state.
		return join(", ", neighborhood, city, stateCode != null && !stateCode.isEmpty() ? stateCode : state);
	}

	/**
	 * A separator goes in only between kept parts, so join(", ", null, "B", "", "C") gives "B, C"
	 * and all-empty input gives "".
	 */
	private static String join(String separator, String... parts) {
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(separator);
			}
			result.append(part);
		}
		return result.toString();
	}
}
