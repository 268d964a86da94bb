package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.CallTaxiTest.click;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.open;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.origin;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Company selection for a company ride: the cascading choices, the extra fields, saved into the request. */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiCompanyTest {

    private static final String COMPANIES = "[{\"id\":\"10\",\"nome\":\"Empresa Alfa\",\"extra1\":\"Projeto\","
            + "\"unidades\":[{\"id\":1,\"nome\":\"Unidade Centro\",\"departamentos\":["
            + "{\"id\":11,\"nome\":\"Financeiro\",\"centrosDeCusto\":[\"CC-100\",\"CC-200\"]},"
            + "{\"id\":12,\"nome\":\"Vendas\",\"centrosDeCusto\":[\"CC-300\"]}]}]},"
            + "{\"id\":\"20\",\"nome\":\"Empresa Beta\"}]";

    @Before
    public void signedInWithCompanies() throws Exception {
        new CallTaxiTest().signedIn();
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        account.setEmpresasSerializadas(COMPANIES);
        PreferencesUtils.setObject("account", account);
        PreferencesUtils.setInt("account_type", 1);
    }

    @Test
    public void companyChoicesCascadeAndReachTheRequest() {
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.radioCompany);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NewCallTaxiCompanyActivity.class.getName(), asked.getComponent().getClassName());

        Activity company = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class, asked).setup().get();
        pump();
        Spinner departments = company.findViewById(R.id.departmentSpinner);
        Spinner costCenters = company.findViewById(R.id.costCenterSpinner);
        assertEquals(2, departments.getAdapter().getCount());
        // another department narrows the cost centres
        departments.setSelection(1);
        pump();
        assertEquals(1, costCenters.getAdapter().getCount());
        ((EditText) company.findViewById(R.id.extra1EditText)).setText("P-7");
        click(company, R.id.okButton);

        Intent result = shadowOf(company).getResultIntent();
        CallTaxiRequest request = (CallTaxiRequest) result.getSerializableExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("10", request.getCompanyId());
        assertEquals(Long.valueOf(12), request.getCentroCustoDepartamentoId());
        assertEquals("CC-300", request.getCentroCusto());
        assertEquals("P-7", request.getExtra1());

        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, result);
        pump();
        TextView description = screen.findViewById(R.id.companyDescriptionTextView);
        assertEquals("Empresa Alfa, CC-300, P-7", description.getText().toString());
    }

    @Test
    public void companyWithoutLevelsHidesThem() {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setCompanyId("20");
        Intent intent = new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request);
        Activity company = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class,
                intent.setClassName("br.com.renrabex.taxifonecliente", NewCallTaxiCompanyActivity.class.getName())).setup().get();
        pump();

        assertEquals(View.GONE, company.findViewById(R.id.unitLayout).getVisibility());
        assertEquals(View.GONE, company.findViewById(R.id.extra1Layout).getVisibility());
        click(company, R.id.okButton);
        CallTaxiRequest saved = (CallTaxiRequest) shadowOf(company).getResultIntent()
                .getSerializableExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("20", saved.getCompanyId());
        assertNull(saved.getCentroCustoUnidadeId());
    }
}
