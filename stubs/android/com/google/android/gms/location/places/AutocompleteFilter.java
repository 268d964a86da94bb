// Stand-in for the old Google Places API's AutocompleteFilter: the app only names the type.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
