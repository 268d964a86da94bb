/*
 * Drives the saved-address screens and their storage under Robolectric, with the config loaded and
 * every table emptied before each test. Rows are seeded through the DAO, the service or the
 * preferences repository, and the outcome is checked both on screen and by reading the DAO back by
 * type. Screen loads and deletes finish asynchronously, so each assertion is preceded by a waitFor
 * on the visible state. The click, saved and waitFor helpers are shared with AddressSearchTest,
 * and page pulls a tab's root view out of the activity's fragment manager by position.
 */
package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.AddressSearchTest.click;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.saved;
import static br.com.renrabex.taxifonecliente.AddressSearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.FavoriteAddActivity;
import br.com.renrabex.taxifonecliente.activity.UserAddressListActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourites and recents (the drawer's favourite addresses screen), adding a favourite, and the stored lists' rules. */
@RunWith(RobolectricTestRunner.class)
public class UserAddressListTest {

    /**
     * Taken again in each setup, so every test seeds rows into the database it then reads back.
     */
    private TaxifoneAddressDao dao;

    @Before
    public void storeConfigWithNoSavedAddresses() throws Exception {
        AddressSearchTest.loadConfig();
        // Emptying every table here means no favourite or recent that an earlier test stored in
        // this JVM can show up in the counts below.
        MainDB.getInstance().clearAllTables();
        dao = MainDB.getInstance().taxifoneAddressDao();
    }

    @Test
    public void favouritesTabListsSavedFavouriteAndDeletesTheSelectedOne() {
        // One favourite and one recent are stored: the favourites tab must list only the first,
        // and deleting it must leave the recent alone. blockingGet makes sure both rows exist
        // before the screen is built.
        dao.insertSingle(saved("Casa", TaxifoneAddress.TYPE_FAVORITE, -23.53164, -46.65766)).blockingGet();
        dao.insertSingle(saved(null, TaxifoneAddress.TYPE_RECENT, -23.52738, -46.66477)).blockingGet();

        FragmentActivity activity = Robolectric.buildActivity(UserAddressListActivity.class).setup().get();
        // Tab 0 is the favourites page: its list holds the favourite and its add button is shown.
        View page = page(activity, 0);
        ListView list = page.findViewById(R.id.addressList);
        // The adapter is set asynchronously; waiting for exactly one item also shows that the
        // recent row is filtered out of this tab.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Casa", ((TaxifoneAddress) list.getAdapter().getItem(0)).getName());
        assertEquals(View.VISIBLE, page.findViewById(R.id.addButton).getVisibility());

        // Selecting the row is what enables the delete button checked next.
        click(list, 0);
        View delete = page.findViewById(R.id.deleteButton);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Delete only asks for confirmation; the positive button of that dialog performs it.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);

        // Reading both types back shows the delete removed the favourite row only: favourites 1 to
        // 0, recents still 1.
        assertEquals(0, dao.findAllByType(TaxifoneAddress.TYPE_FAVORITE).blockingGet().size());
        assertEquals(1, dao.findAllByType(TaxifoneAddress.TYPE_RECENT).blockingGet().size());
    }

    @Test
    public void addButtonOpensFavoriteAddWhichSearchesAnAddressAndSavesItUnderTheName() {
        FragmentActivity list = Robolectric.buildActivity(UserAddressListActivity.class).setup().get();
        View page = page(list, 0);
        waitFor(() -> page.findViewById(R.id.addButton).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.addButton).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(FavoriteAddActivity.class.getName(), next.getComponent().getClassName());

        Activity add = Robolectric.buildActivity(FavoriteAddActivity.class, next).setup().get();
        // Saving before any address or name is chosen must write nothing, so the favourite count
        // stays 0.
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(0, dao.findAllByType(TaxifoneAddress.TYPE_FAVORITE).blockingGet().size());

        // The address field opens the address search for a result instead of taking typed text.
        add.findViewById(R.id.addressEditText).performClick();
        Intent search = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        Address picked = new Address(new Locale("pt", "BR"));
        picked.setThoroughfare("Rua Barra Funda");
        picked.setSubThoroughfare("930");
        picked.setSubAdminArea("São Paulo");
        picked.setAdminArea("SP");
        picked.setLatitude(-23.53164);
        picked.setLongitude(-46.65766);
        // The hand-built Address goes back as the search's result under EXTRA_OUT_ADDRESS, as the
        // search screen would return it.
        shadowOf(add).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, picked));
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Trabalho");
        add.findViewById(R.id.saveButton).performClick();
        // Saving completes asynchronously and ends by finishing the screen, so the DAO is read
        // only after that.
        waitFor(add::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<TaxifoneAddress> favorites = dao.findAllByType(TaxifoneAddress.TYPE_FAVORITE).blockingGet();
        assertEquals(1, favorites.size());
        assertEquals("Trabalho", favorites.get(0).getName());
        // The stored street comes from the picked address's thoroughfare, and the name from the
        // name field.
        assertEquals("Rua Barra Funda", favorites.get(0).getStreet());
    }

    @Test
    public void recentAddedTwiceIsKeptOnceWithHigherScoreAndFavouritesFromPreferencesMoveToDatabase() {
        TaxifoneAddressService service = new TaxifoneAddressService();
        // The same point added twice is kept as one recent row with score 2; a third add at
        // another point makes a second row, so 2 rows in all.
        service.addToRecent(saved(null, null, -23.52738, -46.66477)).blockingAwait();
        service.addToRecent(saved(null, null, -23.52738, -46.66477)).blockingAwait();
        service.addToRecent(saved("Outro", null, -23.53164, -46.65766)).blockingAwait();

        List<TaxifoneAddress> recents = service.findAllRecent().blockingGet();
        assertEquals(2, recents.size());
        // The row at index 0 carries score 2, so the most-used recent comes first.
        assertEquals(Integer.valueOf(2), recents.get(0).getScore());

        // A favourite stored the old way, in preferences, is moved into the database by the
        // migration and then no longer listed by the repository.
        new FavoriteAddressRepository().addFavorite(saved("Casa antiga", null, -23.53164, -46.65766));
        new FavoriteAddressRepository().migratePrefFavorites();

        assertEquals("Casa antiga", service.findAllFavorite().blockingGet().get(0).getName());
        assertEquals(Collections.emptyList(), new FavoriteAddressRepository().list());
    }

    private static View page(FragmentActivity activity, int index) {
        // The tab fragments are attached after setup returns, so this waits until the manager
        // holds more than index fragments before taking the one at that position.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > index);
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(index);
        return fragment.getView();
    }
}
