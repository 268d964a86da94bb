/*
 * Gson reads one Google Places Autocomplete prediction into this class: @SerializedName maps the
 * snake_case keys place_id and structured_formatting, and the nested StructuredFormatting keeps
 * main_text apart from secondary_text. Nothing here sets defaults, so a field whose key is missing
 * from the JSON stays null.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

/**
 * Uma sugestão do Google Places Autocomplete.
 */
public class GooglePlacePrediction {

    @SerializedName("place_id")
    private String placeId;

    private String description;

    @SerializedName("structured_formatting")
    private StructuredFormatting structuredFormatting;

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public StructuredFormatting getStructuredFormatting() {
        return structuredFormatting;
    }

    public static class StructuredFormatting {

        @SerializedName("main_text")
        private String mainText;

        @SerializedName("secondary_text")
        private String secondaryText;

        public String getMainText() {
            return mainText;
        }

        public String getSecondaryText() {
            return secondaryText;
        }
    }
}
