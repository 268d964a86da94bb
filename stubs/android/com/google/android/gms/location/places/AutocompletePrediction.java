// Stand-in for the old Google Places API's AutocompletePrediction: the members the app calls
// and service/GooglePlaceService implements.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public interface AutocompletePrediction {

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    String getPlaceId();

    List<Integer> getPlaceTypes();

    AutocompletePrediction freeze();

    boolean isDataValid();
}
