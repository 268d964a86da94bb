/*
 * Drives the company-ride selection end to end under Robolectric. The setup signs in as a
 * passenger through CallTaxiTest, then goes through the corporate sign-in screens, so that the
 * selection screen has companies to offer. The first test opens the ride screen and follows the
 * intent it starts for result into NewCallTaxiCompanyActivity. It changes the department spinner
 * to see the cost-centre spinner shrink, hands the result intent back to the ride screen and books
 * a ride. The second test gives the selection screen a request for company 20 directly and checks
 * that its unused levels stay hidden and unset. Both rely on CallTaxiTest's pump and waitFor to
 * run the main looper between steps.
 */
package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.AccountTest.type;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.click;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.confirm;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.dialog;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.latestAlert;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.open;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.origin;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.pump;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.setBookingAnHourAhead;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.text;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.activity.CorporateLoginActivity;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Company selection for a company ride: the cascading choices, the extra fields, saved into the request and
 * sent with the call; the companies are the stand-in's for its corporate user (stubs/server/users.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiCompanyTest {

    /** Signs in as the corporate user (company 3, RE 1) through the corporate sign-in, whose reply lists its companies. */
    @Before
    public void signedInAsCorporateUser() throws Exception {
        // Reuses the passenger sign-in, which points the app at the local server and saves its
        // config; the corporate steps below go to that same server.
        new CallTaxiTest().signedIn();
        // the payment chosen on an earlier company ride
        Preferences.setLastPaymentTypeCompany("Voucher");
        // Each screen is built and set up by hand because Robolectric only records an activity
        // start and never launches the next activity itself.
        Activity corporate = Robolectric.buildActivity(CorporateLoginActivity.class).setup().get();
        type(corporate.getWindow().getDecorView(), R.id.companyIdEditText, "3");
        type(corporate.getWindow().getDecorView(), R.id.reEditText, "1");
        corporate.findViewById(R.id.validateButton).performClick();
        // Each poll first answers a password prompt if one is showing, then returns the next
        // started activity; waitFor keeps pumping until that is not null, up to its 600 tries.
        Intent next = waitFor(() -> {
            // the password it got on an earlier sign-in here, if any, is asked for
            Dialog prompt = ShadowDialog.getLatestDialog();
            // The check for passwordEditText tells the password prompt apart from any other dialog
            // that happens to be the latest one.
            if (prompt != null && prompt.isShowing() && prompt.findViewById(R.id.passwordEditText) != null) {
                ((EditText) prompt.findViewById(R.id.passwordEditText)).setText("1234");
                confirm(prompt, DialogInterface.BUTTON_POSITIVE);
            }
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        // The started intent is passed to the confirmation screen unchanged, extras included.
        Activity confirmData = Robolectric.buildActivity(ConfirmCorporateRegistryDataActivity.class, next).setup().get();
        type(confirmData.getWindow().getDecorView(), R.id.passwordEditText, "1234");
        type(confirmData.getWindow().getDecorView(), R.id.passwordConfirmationEditText, "1234");
        // Saving starts yet another screen. Waiting for it makes sure the save has finished before
        // any test begins, and the intent itself is discarded.
        confirmData.findViewById(R.id.saveButton).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void companyChoicesCascadeAndReachTheCall() {
        // The two-argument open also sets the driver's language, so validation does not stop
        // there. The destination is left null.
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        // The company radio starts the selection screen for a result; the test reads that request
        // back from the shadow.
        click(screen, R.id.radioCompany);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NewCallTaxiCompanyActivity.class.getName(), asked.getComponent().getClassName());

        // The asked intent is reused, so the selection screen gets whatever extras the ride screen
        // put into it.
        Activity company = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class, asked).setup().get();
        // Pumping lets the screen fill its spinners before their counts are read.
        pump();
        Spinner departments = company.findViewById(R.id.departmentSpinner);
        Spinner costCenters = company.findViewById(R.id.costCenterSpinner);
        // The first company has two departments, so index 1 below picks the last one.
        assertEquals(2, departments.getAdapter().getCount());
        // another department narrows the cost centres
        departments.setSelection(1);
        // The cost-centre spinner is read only after pumping, because the spinner's selection
        // callback is delivered on the main looper.
        pump();
        assertEquals(1, costCenters.getAdapter().getCount());
        ((EditText) company.findViewById(R.id.extra1EditText)).setText("P-7");
        click(company, R.id.okButton);

        // The request comes back under the same extra key it went in with. The ids checked are
        // those the second department and its single cost centre resolve to.
        Intent result = shadowOf(company).getResultIntent();
        CallTaxiRequest request = (CallTaxiRequest) result.getSerializableExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("10", request.getCompanyId());
        assertEquals(Long.valueOf(12), request.getCentroCustoDepartamentoId());
        assertEquals("CC-300", request.getCentroCusto());
        assertEquals("P-7", request.getExtra1());

        // receiveResult delivers the result to the ride screen as onActivityResult would get it,
        // together with the asked intent, so the request code matches.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, result);
        pump();
        TextView description = screen.findViewById(R.id.companyDescriptionTextView);
        // The row joins the company name, the cost centre and the extra field with commas.
        assertEquals("Empresa Alfa, CC-300, P-7", description.getText().toString());
        // the company row opens the selection again
        click(screen, R.id.companyLayout);
        assertEquals(NewCallTaxiCompanyActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // booked, so that the user is left no ride in progress; the stand-in tells whom it bills
        click(screen, R.id.bookingDateLayout);
        setBookingAnHourAhead(dialog());
        click(screen, R.id.btnNext);
        // The first dialog after Next asks to confirm the booking, and its positive button sends
        // the call.
        confirm(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The reply is found by its message prefix, because the confirmation dialog stays the
        // latest dialog until the reply appears.
        AlertDialog done = waitFor(() -> {
            AlertDialog alert = latestAlert();
            return alert != null && alert.isShowing() && text(alert).startsWith("Código do agendamento") ? alert : null;
        });
        // The text doubles as the assertion message, so a failure shows what the server answered.
        assertTrue(text(done), text(done).contains("Faturado para a empresa 10, centro de custo CC-300."));
    }

    @Test
    public void companyWithoutLevelsHidesThem() {
        // The request carries only company 20, for which the screen hides the unit and extra1
        // rows.
        CallTaxiRequest request = new CallTaxiRequest();
        request.setCompanyId("20");
        Intent intent = new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request);
        // The component is set from the package name as a string, next to the class name.
        Activity company = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class,
                intent.setClassName("br.com.renrabex.taxifonecliente", NewCallTaxiCompanyActivity.class.getName())).setup().get();
        pump();

        assertEquals(View.GONE, company.findViewById(R.id.unitLayout).getVisibility());
        assertEquals(View.GONE, company.findViewById(R.id.extra1Layout).getVisibility());
        // OK is pressed with nothing chosen, so the saved request must keep the company id and
        // leave the unit id null.
        click(company, R.id.okButton);
        CallTaxiRequest saved = (CallTaxiRequest) shadowOf(company).getResultIntent()
                .getSerializableExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("20", saved.getCompanyId());
        assertNull(saved.getCentroCustoUnidadeId());
    }
}
