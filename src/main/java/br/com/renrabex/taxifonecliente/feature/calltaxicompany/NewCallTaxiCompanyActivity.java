/*
 * Lets the user edit the company-billing part of a CallTaxiRequest passed in the launching intent,
 * and hands the edited request back as the activity result under the same extra key. onCreate
 * binds a CallTaxiCompanyVM, looks up the views, labels the tiers from the stored config, and
 * parses the companies from the stored account. It then preselects a company and, tier by tier,
 * level 1, level 2, unit, department and cost center. Each preselection prefers the id already on
 * the request and falls back to the login response's default; a tier with no match stops the
 * cascade. save copies the visible selections and the extra fields into the request. The OK
 * button, the toolbar home button and back all call save before the activity finishes.
 */
package br.com.renrabex.taxifonecliente.feature.calltaxicompany;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.databinding.NewCallTaxiCompanyActivityBinding;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Level1;
import br.com.renrabex.taxifonecliente.model.Level2;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.List;

public class NewCallTaxiCompanyActivity extends AppCompatActivity {

    private static String TAG = NewCallTaxiCompanyActivity.class.getSimpleName();
    /**
     * The same key reads the incoming request in onCreate and clearPaymentIfRequestTypeChanged,
     * and carries the edited request back in save.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = TAG + ".EXTRA_CALL_TAXI_REQUEST";

    /**
     * The request being edited: filled from the intent in onCreate and changed in place by save.
     */
    private CallTaxiRequest request;
    private LoginRequest loginRequest;

    private Toolbar toolbar;
    private CallTaxiCompanyVM vm;

    private LinearLayout companyLayout;
    private Spinner companySpinner;

    private TextView level1NameTextView;
    private LinearLayout level1Layout;
    private Spinner level1Spinner;

    private TextView level2NameTextView;
    private LinearLayout level2Layout;
    private Spinner level2Spinner;

    private TextView level3NameTextView;
    private LinearLayout unitLayout;
    private Spinner unitSpinner;

    private TextView level4NameTextView;
    private LinearLayout departmentLayout;
    private Spinner departmentSpinner;

    private TextView level5NameTextView;
    private LinearLayout costCenterLayout;
    private Spinner costCenterSpinner;

    private ViewGroup extra1Layout;
    private TextView extra1TextView;
    private EditText extra1EditText;
    private Spinner extra1Spinner;

    private ViewGroup extra2Layout;
    private TextView extra2TextView;
    private EditText extra2EditText;
    private Spinner extra2Spinner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewCallTaxiCompanyActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.new_call_taxi_company_activity);

        vm = new CallTaxiCompanyVM();
        // The code from resources is what listSectionVisibility compares against to decide whether
        // one-item lists are hidden.
        vm.setCompanyCode(getString(R.string.company_code));
        binding.setVm(vm);

        toolbar = this.findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyLayout = this.findViewById(R.id.company_layout);
        companySpinner = this.findViewById(R.id.company_spinner);

        level1NameTextView = this.findViewById(R.id.level1NameTextView);
        level1Layout = this.findViewById(R.id.level1Layout);
        level1Spinner = this.findViewById(R.id.level1Spinner);

        level2NameTextView = this.findViewById(R.id.level2NameTextView);
        level2Layout = this.findViewById(R.id.level2Layout);
        level2Spinner = this.findViewById(R.id.level2Spinner);

        level3NameTextView = this.findViewById(R.id.level3NameTextView);
        unitLayout = this.findViewById(R.id.unitLayout);
        unitSpinner = this.findViewById(R.id.unitSpinner);

        level4NameTextView = this.findViewById(R.id.level4NameTextView);
        departmentLayout = this.findViewById(R.id.departmentLayout);
        departmentSpinner = this.findViewById(R.id.departmentSpinner);

        level5NameTextView = this.findViewById(R.id.level5NameTextView);
        costCenterLayout = this.findViewById(R.id.costCenterLayout);
        costCenterSpinner = this.findViewById(R.id.costCenterSpinner);

        extra1Layout = this.findViewById(R.id.extra1Layout);
        extra1TextView = this.findViewById(R.id.extra1TextView);
        extra1EditText = this.findViewById(R.id.extra1EditText);
        extra1Spinner = this.findViewById(R.id.extra1Spinner);

        extra2Layout = this.findViewById(R.id.extra2Layout);
        extra2TextView = this.findViewById(R.id.extra2TextView);
        extra2EditText = this.findViewById(R.id.extra2EditText);
        extra2Spinner = this.findViewById(R.id.extra2Spinner);

        // The stored account supplies the serialized companies parsed below and is dereferenced
        // there directly, so an account must already be stored under this key.
        this.loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        this.request = (CallTaxiRequest) this.getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
        ConfigResponse configResponse = Preferences.getConfigResponse();

        // Each tier label is replaced only when the config gives a non-empty name; otherwise the
        // layout's own text stays.
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel1Name())) {
            level1NameTextView.setText(configResponse.getLevel1Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel2Name())) {
            level2NameTextView.setText(configResponse.getLevel2Name());
        }

        if (!LangUtil.isNullOrEmpty(configResponse.getLevel3Name())) {
            level3NameTextView.setText(configResponse.getLevel3Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel4Name())) {
            level4NameTextView.setText(configResponse.getLevel4Name());
        }
        if (!LangUtil.isNullOrEmpty(configResponse.getLevel5Name())) {
            level5NameTextView.setText(configResponse.getLevel5Name());
        }

        // save sets the result before finish, so the caller receives the edited request.
        this.findViewById(R.id.okButton).setOnClickListener(v -> {
            save();
            finish();
        });

        List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());
        vm.companyListObservable.set(companies);

        // With no companies the empty list is still published, but setCompany, which can fall back
        // to the first company, is skipped and nothing is preselected.
        if (!companies.isEmpty()) {
            setCompany(companies, Preferences.user.getLoginResponse());
        }
    }

    /**
     * Chooses the company. When the request has no company id and a login response exists, the
     * login default id is converted to a String to match Company ids and looked up; otherwise the
     * request's company id is looked up. Any miss falls back to the first company, which exists
     * because onCreate only calls this with a non-empty list. Example: a null request id with a
     * null login response takes the else branch, findCompanyById(null) matches nothing since
     * String.equals(null) is false, and companies.get(0) is chosen.
     */
    private void setCompany(List<Company> companies, LoginResponse loginResponse) {
        Company selected;
        // A null login response is tolerated here and in setLevel1; the setters below level 1
        // call it unconditionally.
        if (this.request.getCompanyId() == null && loginResponse != null) {
            if (loginResponse.getEmpresaIdDefault() != null) {
                selected = this.findCompanyById(loginResponse.getEmpresaIdDefault().toString(), companies);
            } else {
                selected = null;
            }
        } else {
            selected = this.findCompanyById(this.request.getCompanyId(), companies);
        }

        if (selected == null) {
            selected = companies.get(0);
        }

        vm.companySelect(selected);
        vm.companyListObservable.set(companies);
        // The cascade continues only when the chosen company has level 1 entries; otherwise the
        // child lists from companySelect stay with nothing preselected.
        if (!LangUtil.isNullOrEmpty(selected.getLevel1List())) {
            setLevel1(selected.getLevel1List(), loginResponse);
        }
    }

    /**
     * Unlike the company, level 1 has no fallback to the first entry. A request id absent from the
     * list, or no request id and no login default, leaves selected null, so neither this tier nor
     * any lower one is preselected. Example: request level 1 id 7 with list ids 3 and 5 gives null
     * even if the login default is 3, because the request id wins.
     */
    private void setLevel1(List<Level1> level1List, LoginResponse loginResponse) {
        Level1 selected;
        if (this.request.getLevel1Id() == null) {
            if (loginResponse != null && loginResponse.getNivel1IdDefault() != null) {
                selected = this.findLevel1ById(loginResponse.getNivel1IdDefault(), level1List);
            } else {
                selected = null;
            }
        } else {
            selected = this.findLevel1ById(this.request.getLevel1Id(), level1List);
        }

        if (selected != null) {
            vm.level1Observable.set(selected);
            vm.level1ListObservable.set(level1List);
            if (!LangUtil.isNullOrEmpty(selected.level2List)) {
                this.setLevel2(selected.level2List, loginResponse);
            }
        }
    }

    /**
     * Follows the same rule as setLevel1 one tier down: the request id wins, and the login default
     * is used only when the request has none.
     */
    private void setLevel2(List<Level2> level2List, LoginResponse loginResponse) {
        Level2 selected;
        if (this.request.getLevel2Id() == null) {
            if (loginResponse.getNivel2IdDefault() != null) {
                selected = this.findLevel2ById(loginResponse.getNivel2IdDefault(), level2List);
            } else {
                selected = null;
            }
        } else {
            selected = this.findLevel2ById(this.request.getLevel2Id(), level2List);
        }

        if (selected != null) {
            vm.level2Observable.set(selected);
            vm.level2ListObservable.set(level2List);

            if (!LangUtil.isNullOrEmpty(selected.unitList)) {
                this.setUnit(selected.unitList, loginResponse);
            }
        }
    }

    /**
     * The unit is matched by the request's cost-center unit id, which save also writes the chosen
     * unit id into.
     */
    private void setUnit(List<Unit> units, LoginResponse loginResponse) {
        Unit selected;
        if (this.request.getCentroCustoUnidadeId() == null) {
            if (loginResponse.getUnidadeIdDefault() != null) {
                selected = this.findUnitById(loginResponse.getUnidadeIdDefault(), units);
            } else {
                selected = null;
            }
        } else {
            selected = this.findUnitById(this.request.getCentroCustoUnidadeId(), units);
        }

        if (selected != null) {
            vm.unitObservable.set(selected);
            vm.unitListObservable.set(units);

            if (!LangUtil.isNullOrEmpty(selected.departments)) {
                this.setDepartment(selected.departments, loginResponse);
            }
        }
    }

    /**
     * The department is matched by the request's cost-center department id; findDepartmentById
     * also accepts a null or empty list.
     */
    private void setDepartment(List<Department> departmentList, LoginResponse loginResponse) {
        Department selected;
        if (this.request.getCentroCustoDepartamentoId() == null) {
            if (loginResponse.getDepartamentoIdDefault() != null) {
                selected = this.findDepartmentById(loginResponse.getDepartamentoIdDefault(), departmentList);
            } else {
                selected = null;
            }
        } else {
            selected = this.findDepartmentById(this.request.getCentroCustoDepartamentoId(), departmentList);
        }

        if (selected != null) {
            vm.departmentObservable.set(selected);
            vm.departmentListObservable.set(departmentList);

            if (!LangUtil.isNullOrEmpty(selected.costCenters)) {
                this.setCostCenter(selected.costCenters, loginResponse);
            }
        }
    }

    /**
     * Cost centers are plain strings, so membership is checked with contains instead of an id
     * search. A request or default value absent from the list is dropped and nothing is
     * preselected. Example: request "CC-9" against the list ["CC-1", "CC-2"] gives null.
     */
    private void setCostCenter(List<String> costCenters, LoginResponse loginResponse) {
        String selected;
        if (this.request.getCentroCusto() == null) {
            if (loginResponse.getCentroCustoDefault() != null && costCenters.contains(loginResponse.getCentroCustoDefault())) {
                selected = loginResponse.getCentroCustoDefault();
            } else {
                selected = null;
            }
        } else {
            if (costCenters.contains(this.request.getCentroCusto())) {
                selected = this.request.getCentroCusto();
            } else {
                selected = null;
            }
        }

        if (selected != null) {
            vm.costCenterObservable.set(selected);
            vm.costCenterListObservable.set(costCenters);
        }
    }

    /**
     * A linear scan returns the first entry whose id equals the given one, or null. A null
     * argument never matches, since equals(null) is false. Comparing with equals lets two boxed
     * Longs holding the same number match even when they are different objects.
     */
    private Level1 findLevel1ById(Long uidNivel1, List<Level1> level1List) {
        for (Level1 level1 : level1List) {
            if (level1.id.equals(uidNivel1)) {
                return level1;
            }
        }
        return null;
    }

    private Level2 findLevel2ById(Long uidNivel2, List<Level2> level2List) {
        for (Level2 level2 : level2List) {
            if (level2.id.equals(uidNivel2)) {
                return level2;
            }
        }
        return null;
    }

    /**
     * Company ids are Strings, which is why setCompany converts the numeric login default with
     * toString before calling this.
     */
    private Company findCompanyById(String empresaId, List<Company> companyList) {
        for (Company company : companyList) {
            if (company.getId().equals(empresaId)) {
                return company;
            }
        }
        return null;
    }

    private Unit findUnitById(Long uidUnit, List<Unit> unitList) {
        for (Unit unit : unitList) {
            if (unit.id.equals(uidUnit)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The only finder that checks its list for null or empty before looping, returning null in
     * that case.
     */
    private Department findDepartmentById(Long uidDepartment, List<Department> departmentList) {
        if (!LangUtil.isNullOrEmpty(departmentList)) {
            for (Department department : departmentList) {
                if (department.id.equals(uidDepartment)) {
                    return department;
                }
            }
        }
        return null;
    }

    private void save() {
        // The company is dereferenced directly, so this relies on onCreate having selected one.
        Company company = vm.companyObservable.get();

        request.setCompanyName(company.getName());
        request.setCompanyId(company.getId());

        // Each tier's id is written only when its layout is currently VISIBLE and a value is
        // selected; otherwise null is written, replacing any id the request arrived with. Example:
        // a hidden level 1 section with a selection still saves null.
        Long uidNivel1 = null;
        if (level1Layout.getVisibility() == View.VISIBLE) {
            Level1 level1 = vm.level1Observable.get();
            if (level1 != null) {
                uidNivel1 = level1.id;
            }
        }
        request.setLevel1Id(uidNivel1);

        Long uidNivel2 = null;
        if (level2Layout.getVisibility() == View.VISIBLE) {
            Level2 level2 = vm.level2Observable.get();
            if (level2 != null) {
                uidNivel2 = level2.id;
            }
        }
        request.setLevel2Id(uidNivel2);

        Long uidUnidade = null;
        if (unitLayout.getVisibility() == View.VISIBLE) {
            Unit unit = vm.unitObservable.get();
            if (unit != null) {
                uidUnidade = unit.id;
            }
        }
        request.setCentroCustoUnidadeId(uidUnidade);

        Long uidDepartamento = null;
        if (departmentLayout.getVisibility() == View.VISIBLE) {
            Department department = vm.departmentObservable.get();
            if (department != null) {
                uidDepartamento = department.id;
            }
        }
        request.setCentroCustoDepartamentoId(uidDepartamento);

        String selectedCC = null;
        // When visible, the cost center is copied from the VM as is, which is null if none was
        // selected.
        if (costCenterLayout.getVisibility() == View.VISIBLE) {
            selectedCC = vm.costCenterObservable.get();
        }
        request.setCentroCusto(selectedCC);

        // Extras are written only when the company enables them; otherwise the request keeps its
        // incoming values. With no list the free text from the edit field is used. Otherwise the
        // spinner item is used, and an item equal to the placeholder string, ignoring case, counts
        // as no choice and is stored as null.
        if (company.isShowExtra1()) {
            if (LangUtil.isNullOrEmpty(company.getExtra1List())) {
                String extra1 = extra1EditText.getText().toString();
                request.setExtra1(extra1);
            } else {
                String extra1 = (String) extra1Spinner.getSelectedItem();
                if (extra1.equalsIgnoreCase(getString(R.string.select))) {
                    extra1 = null;
                }
                request.setExtra1(extra1);
            }
        }

        // Extra 2 follows the same rules as extra 1, using its own list, edit field and spinner.
        if (company.isShowExtra2()) {
            if (LangUtil.isNullOrEmpty(company.getExtra2List())) {
                String extra2 = extra2EditText.getText().toString();
                request.setExtra2(extra2);
            } else {
                String extra2 = (String) extra2Spinner.getSelectedItem();
                if (extra2.equalsIgnoreCase(getString(R.string.select))) {
                    extra2 = null;
                }
                request.setExtra2(extra2);
            }
        }

        clearPaymentIfRequestTypeChanged();

        final Intent data = new Intent();
        // The edited request goes back under the same key it came in with, together with
        // RESULT_OK.
        data.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        this.setResult(RESULT_OK, data);
    }

    private void clearPaymentIfRequestTypeChanged() {
        // Reads the request again from the launching intent and compares its request type with the
        // edited request's; when LangUtil.equals reports them different, the edited request's
        // payment is cleared.
        CallTaxiRequest request = (CallTaxiRequest) this.getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        String requestType = request.getRequestType();
        String requestType1 = this.request.getRequestType();
        if (!LangUtil.equals(requestType, requestType1)) {
            this.request.setPayment(null);
        }
    }

    private void goBack() {
        // Leaving by back or home saves just as the OK button does, so the caller still gets
        // RESULT_OK with the current selections.
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button saves and finishes here, returning true to mark the item as handled; other
        // items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the result has to be set before super finishes the activity
        goBack();
        super.onBackPressed();
    }
}
