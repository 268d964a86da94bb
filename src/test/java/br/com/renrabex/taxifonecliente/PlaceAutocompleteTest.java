/*
 * Drives the address search screen under Robolectric to check which autocomplete adapter fills the
 * list and what picking a suggestion does. Each test sets config keys through the
 * AddressSearchTest helpers before startSearch opens the screen. It then types into the address
 * field, polls with waitFor until the list's adapter has the expected type and row count, and
 * clicks a row. With the street-number rule on, a suggestion without a number keeps the screen
 * open, shows a toast and leaves the street name plus ", " in the field. A suggestion that carries
 * a number finishes the activity with an Address result.
 */
package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.AddressSearchTest.click;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.result;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.setConfig;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.startSearch;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.renrabex.taxifonecliente.adapter.GooglePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.HerePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The autocomplete's provider choice, its "try again" with the other key and the street-number prompt. */
@RunWith(RobolectricTestRunner.class)
public class PlaceAutocompleteTest {

    /**
     * Runs before each test. It reloads the config and empties every table so that no saved
     * addresses are added to the list, which keeps the row counts the tests wait for at exactly
     * one.
     */
    @Before
    public void storeConfigWithNoSavedAddresses() throws Exception {
        AddressSearchTest.loadConfig();
        MainDB.getInstance().clearAllTables();
        // "1" turns on the rule that a picked place must have a street number, which both tests
        // rely on.
        setConfig("mustHaveStreetNumber", "1");
    }

    @Test
    public void hereProviderAsksForNumberOfStreetWithoutOneAndReturnsPlaceWithState() throws Exception {
        // With an empty Google autocomplete key and a HERE key set, the screen is expected to use
        // the HERE adapter, as the following wait checks.
        setConfig("placeAutocompleteKey", "");
        setConfig("geocodeKeyHere", "stand-in-app:stand-in-code");
        Activity activity = startSearch();
        ListView list = activity.findViewById(R.id.listView);
        EditText field = activity.findViewById(R.id.addressEditText);

        field.setText("tagipuru");
        // Both the adapter type and the count are polled because suggestions arrive asynchronously
        // after the text changes.
        waitFor(() -> list.getAdapter() instanceof HerePlaceAutocompleteAdapter && list.getAdapter().getCount() == 1);
        click(list, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.enter_address_number), ShadowToast.getTextOfLatestToast());
        // The street is kept with a trailing ", " so the user can type the missing number straight
        // after it.
        assertEquals("Rua Tagipuru, ", field.getText().toString());
        assertFalse(activity.isFinishing());

        field.setText("museu");
        // The title is checked as well because a count of one alone could still be the earlier
        // "tagipuru" result.
        waitFor(() -> list.getAdapter().getCount() == 1
                && ((HereAutoSuggestResultItem) list.getAdapter().getItem(0)).getTitle().startsWith("Museu"));
        click(list, 0);
        waitFor(activity::isFinishing);
        // The result is read only once isFinishing is true, after the screen has ended with the
        // chosen place.
        Address picked = result(activity);
        assertEquals("Museu de Arte de São Paulo", picked.getFeatureName());
        assertEquals("1578", picked.getSubThoroughfare());
        assertEquals("SP", picked.getAdminArea());
    }

    @Test
    public void googleProviderOffersTryAgainWithOtherKeyAndAsksForMissingNumber() throws Exception {
        // A second key is what makes the try-again row available on this screen.
        setConfig("geocodeKeyTryAgain", "other-google-key");
        Activity activity = startSearch();
        ListView list = activity.findViewById(R.id.listView);
        EditText field = activity.findViewById(R.id.addressEditText);
        View tryAgain = activity.findViewById(R.id.tryAgainLayout);
        assertEquals(View.GONE, tryAgain.getVisibility());

        // A two-letter query leaves the try-again row hidden, while the longer query makes it
        // visible.
        field.setText("ta");
        assertEquals(View.GONE, tryAgain.getVisibility());
        field.setText("tagipuru");
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        waitFor(() -> list.getAdapter() instanceof GooglePlaceAutocompleteAdapter && list.getAdapter().getCount() == 1);
        ListAdapter first = list.getAdapter();

        // Tapping try again hides the row, and assertNotSame proves the list got a new adapter
        // instance rather than a refreshed one.
        activity.findViewById(R.id.tryAgainButton).performClick();
        assertEquals(View.GONE, tryAgain.getVisibility());
        assertNotSame(first, list.getAdapter());
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Rua Tagipuru", ((GooglePlacePrediction) list.getAdapter().getItem(0)).getStructuredFormatting().getMainText());

        click(list, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.enter_address_number), ShadowToast.getTextOfLatestToast());
        assertEquals("Rua Tagipuru, ", field.getText().toString());
        assertTrue(!activity.isFinishing());
    }
}
