/*
 * Gson model of one address component: its long name, its short name and its type labels.
 * SerializedName maps the snake_case JSON keys onto these fields.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GooglePlaceAddressComponent {

    @SerializedName("long_name")
    private String longName;

    @SerializedName("short_name")
    private String shortName;

    private List<String> types;

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}
