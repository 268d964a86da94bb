/*
 * Address block of one HERE geocoder result, as Gson reads it: each field is bound with
 * @SerializedName to the capitalised key of the response (Label, Street, HouseNumber and so on),
 * so the Java names can differ from the JSON keys. Every value is a String, house number and
 * postal code included, so leading zeros are kept as sent; a key missing from the JSON leaves its
 * field null.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HereGeocoderAddress {

    @SerializedName("Label")
    private String label;

    @SerializedName("Street")
    private String street;

    @SerializedName("HouseNumber")
    private String houseNumber;

    @SerializedName("District")
    private String district;

    @SerializedName("City")
    private String city;

    @SerializedName("State")
    private String state;

    @SerializedName("County")
    private String county;

    @SerializedName("Country")
    private String country;

    @SerializedName("PostalCode")
    private String postalCode;

    public String getLabel() {
        return label;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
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

    public String getCounty() {
        return county;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
