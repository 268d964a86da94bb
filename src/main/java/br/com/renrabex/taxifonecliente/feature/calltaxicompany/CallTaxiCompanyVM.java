/*
 * Holds the selection state for a cascading company picker. Each tier (company, level 1, level 2,
 * unit, department, cost center) has an observable list of choices and an observable current
 * choice, which the layout binds to. Choosing an item at one tier replaces the list of the tier
 * below it with that item's children, so selections flow from company through level 1, level 2,
 * unit and department to cost center. Choosing a company instead loads every child list straight
 * from the company. The visibility helpers decide whether a section is shown from the size of its
 * list.
 */
package br.com.renrabex.taxifonecliente.feature.calltaxicompany;

import android.view.View;
import android.widget.AdapterView;

import androidx.databinding.ObservableField;

import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Level1;
import br.com.renrabex.taxifonecliente.model.Level2;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.util.LangUtil;

import java.util.List;

public class CallTaxiCompanyVM {

    private static String TAG = CallTaxiCompanyVM.class.getSimpleName();

    /**
     * Null until setCompanyCode is called; a null code takes the plain-emptiness branch of
     * listSectionVisibility, because "0081".equals(null) is false.
     */
    private String companyCode;

    public final ObservableField<List<Company>> companyListObservable = new ObservableField<>();
    public final ObservableField<Company> companyObservable = new ObservableField<>();
    public final ObservableField<List<Level1>> level1ListObservable = new ObservableField<>();
    public final ObservableField<Level1> level1Observable = new ObservableField<>();
    public final ObservableField<List<Level2>> level2ListObservable = new ObservableField<>();
    public final ObservableField<Level2> level2Observable = new ObservableField<>();
    // Unidades
    public final ObservableField<List<Unit>> unitListObservable = new ObservableField<>();
    public final ObservableField<Unit> unitObservable = new ObservableField<>();
    // Departamentos
    public final ObservableField<List<Department>> departmentListObservable = new ObservableField<>();
    public final ObservableField<Department> departmentObservable = new ObservableField<>();
    // CC
    public final ObservableField<List<String>> costCenterListObservable = new ObservableField<>();
    public final ObservableField<String> costCenterObservable = new ObservableField<>();

    /**
     * Hides the company section when there is nothing to choose: a null or empty list, or exactly
     * one company, gives GONE, and two or more give VISIBLE.
     */
    public int companySectionVisibility(List list) {
        return LangUtil.isNullOrEmpty(list) || list.size() == 1 ? View.GONE : View.VISIBLE;
    }

    /**
     * Only when companyCode equals the literal compared here is a one-item list hidden too; for
     * any other code only a null or empty list hides the section. Example: a one-element list
     * gives GONE under that code and VISIBLE otherwise.
     */
    public int listSectionVisibility(List list) {
        if ("0081".equals(companyCode)) {
            return LangUtil.isNullOrEmpty(list) || list.size() == 1 ? View.GONE : View.VISIBLE;
        } else {
            return LangUtil.isNullOrEmpty(list) ? View.GONE : View.VISIBLE;
        }
    }

    /**
     * The signature matches AdapterView.OnItemSelectedListener.onItemSelected so the layout can
     * bind it; pos indexes the current company list, which must be set and hold that position.
     */
    public void companyOnItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Company selected = companyListObservable.get().get(pos);

        companySelect(selected);
    }

    /**
     * Replaces all five child lists with the company's own lists; the per-tier selected values are
     * left as they are and are set by the item handlers or the activity.
     */
    public void companySelect(Company selected) {
        companyObservable.set(selected);
        level1ListObservable.set(selected.getLevel1List());
        level2ListObservable.set(selected.getLevel2List());
        unitListObservable.set(selected.getUnits());
        departmentListObservable.set(selected.getDepartmentList());
        costCenterListObservable.set(selected.getCostCenters());
    }

    public void level1OnItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Level1 selected = level1ListObservable.get().get(pos);

        // Narrows the level 2 choices to those of the chosen level 1, replacing the company-wide
        // list that companySelect loaded.
        level1Observable.set(selected);
        level2ListObservable.set(selected.level2List);
    }

    public void level2OnItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Level2 selected = level2ListObservable.get().get(pos);

        level2Observable.set(selected);
        // A level 2 choice narrows the unit list to that entry's units.
        unitListObservable.set(selected.unitList);
    }

    // UNIDADES
    public void unitOnItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Unit selected = unitListObservable.get().get(pos);

        unitObservable.set(selected);
        // A unit choice narrows the departments to that unit's own.
        departmentListObservable.set(selected.departments);
    }

    // DEPARTAMENTOS
    public void departmentOnItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Department selected = departmentListObservable.get().get(pos);

        departmentObservable.set(selected);
        // A department choice narrows the cost centers to that department's strings.
        costCenterListObservable.set(selected.costCenters);
    }

    // CC
    public void costCenterOnItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        String selected = costCenterListObservable.get().get(pos);

        // Cost center is the last tier, so a choice here only records the string and changes no
        // list.
        costCenterObservable.set(selected);
    }

    // EXTRAS

    public boolean hasExtra1List(Company company) {
        return company.getExtra1List() == null || company.getExtra1List().isEmpty();
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }
}
