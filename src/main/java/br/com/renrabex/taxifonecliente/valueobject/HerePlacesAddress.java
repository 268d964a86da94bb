/*
 * Address of a HERE Places location as Gson reads it. The keys match the field names, except that
 * state also accepts stateCode through the alternate name, so a reply with either key fills the
 * same field. If both keys appear, Gson keeps the one it reads last.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HerePlacesAddress {

    private String text;
    private String house;
    private String street;
    private String postalCode;
    private String district;
    private String city;
    @SerializedName(value = "state", alternate = {"stateCode"})
    private String state;
    private String country;
    private String countryCode;

    public String getText() {
        return text;
    }

    public String getHouse() {
        return house;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
