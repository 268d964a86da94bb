/*
 * Binds a screen of selection spinners (company, unit, level 1, level 2, department, cost center)
 * and two extra-field rows to the observable fields of a CallTaxiCompanyVM, and sends each
 * spinner's item selection back to that view model. A new view model, a change in one of the
 * twelve ObservableFields it reads, or a full invalidation sets a bit in mDirtyFlags and requests
 * a rebind. executeBindings then takes and clears those bits under the lock, re-reads and
 * re-registers only the observables whose bits are set, and pushes their values into the matching
 * layouts and spinners. Item-selection listeners are attached only on a full rebind and read mVm
 * when they fire, so swapping the view model needs no new listeners.
 */
package br.com.renrabex.taxifonecliente.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.renrabex.taxifonecliente.BR;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.LangUtil;

/**
 * The class is both the binding and the single OnItemSelected.Listener for all six spinners; each
 * callback object carries a numeric id that _internalCallbackOnItemSelected switches on.
 */
public class NewCallTaxiCompanyActivityBindingImpl extends NewCallTaxiCompanyActivityBinding
    implements br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected.Listener {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 21–27 of the bindings array for views that are found by id rather
     * than by layout tag; these views are passed to the superclass but never have their tag
     * cleared below.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers here must stay below the array size of 28 given to mapBindings, and must
        // match the bindings[21]..bindings[27] casts in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.actionbar_toolbar, 21);
        sViewsWithIds.put(R.id.level1NameTextView, 22);
        sViewsWithIds.put(R.id.level2NameTextView, 23);
        sViewsWithIds.put(R.id.level3NameTextView, 24);
        sViewsWithIds.put(R.id.level4NameTextView, 25);
        sViewsWithIds.put(R.id.level5NameTextView, 26);
        sViewsWithIds.put(R.id.okButton, 27);
    }
    /**
     * Root LinearLayout from slot 0 of the bindings array, kept here rather than passed to the
     * superclass constructor.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Six selection callbacks, each created with this binding and an id: 1 company, 2 level 1, 3
     * level 2, 4 unit, 5 department, 6 cost center. The id, not the field name, decides which view
     * model method runs.
     */
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback6;
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback2;
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback5;
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback1;
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback4;
    private final androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected mCallback3;
    /**
     * Starts with every bit set; the constructor's call to invalidateAll then replaces it with the
     * full-rebind bit 0x4000.
     */
    private long mDirtyFlags = -1;

    /**
     * Public entry point: resolves all views of the inflated root into an array, then hands that
     * array to the private constructor.
     */
    public NewCallTaxiCompanyActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 28 is the size of the bindings array, slots 0–27: slot 0 is the root, slots 1–20 are
        // tagged views, slots 21–27 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private NewCallTaxiCompanyActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 12 is the number of local field ids the base class keeps for registered observables, ids
        // 0–11, matching the updateRegistration calls in executeBindings and the cases of
        // onFieldChange.
        super(bindingComponent, root, 12
            , (android.view.View) bindings[21]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.Spinner) bindings[2]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.Spinner) bindings[12]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.Spinner) bindings[10]
            , (android.widget.EditText) bindings[15]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.Spinner) bindings[16]
            , (android.widget.TextView) bindings[14]
            , (android.widget.EditText) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.Spinner) bindings[20]
            , (android.widget.TextView) bindings[18]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[22]
            , (android.widget.Spinner) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[23]
            , (android.widget.Spinner) bindings[6]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.Button) bindings[27]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.Spinner) bindings[8]
            );
        // Views found through their layout tags get that tag cleared once captured; views found by
        // id (toolbar, level name text views, OK button) are left as they are.
        this.companyLayout.setTag(null);
        this.companySpinner.setTag(null);
        this.costCenterLayout.setTag(null);
        this.costCenterSpinner.setTag(null);
        this.departmentLayout.setTag(null);
        this.departmentSpinner.setTag(null);
        this.extra1EditText.setTag(null);
        this.extra1Layout.setTag(null);
        this.extra1Spinner.setTag(null);
        this.extra1TextView.setTag(null);
        this.extra2EditText.setTag(null);
        this.extra2Layout.setTag(null);
        this.extra2Spinner.setTag(null);
        this.extra2TextView.setTag(null);
        this.level1Layout.setTag(null);
        this.level1Spinner.setTag(null);
        this.level2Layout.setTag(null);
        this.level2Spinner.setTag(null);
        // The root is read from slot 0 here because the superclass constructor does not take it.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.unitLayout.setTag(null);
        this.unitSpinner.setTag(null);
        // Stores this binding on the root view so it can later be retrieved from that view.
        setRootTag(root);
        // listeners
        mCallback6 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 6);
        mCallback2 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 2);
        mCallback5 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 5);
        mCallback1 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 1);
        mCallback4 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 4);
        mCallback3 = new br.com.renrabex.taxifonecliente.generated.callback.OnItemSelected(this, 3);
        // Marks the full-rebind bit so the first executeBindings pass reads every observable and
        // also attaches the six selection listeners.
        invalidateAll();
    }

    /**
     * Forces every binding and the listener setup to run again on the next pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR, drops any other pending bits, which is harmless:
                // 0x4000 is part of every mask executeBindings tests, e.g. 0x4000 & 0x5001 =
                // 0x4000, so each block runs anyway.
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while any dirty bit is set; only executeBindings clears the bits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by BR id to the two known variables and returns false for any other id so the
     * caller can tell the variable was not taken.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // The cast throws ClassCastException if a non-CallTaxiCompanyVM object is passed for this
        // id.
        if (BR.vm == variableId) {
            setVm((br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM) variable);
        }
        else if (BR.companySpinnerAdapter == variableId) {
            setCompanySpinnerAdapter((android.widget.ArrayAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x1000, which every per-observable mask contains (e.g. 0x5010 & 0x1000 = 0x1000),
     * so the next pass re-reads all twelve observables from the new view model and moves each
     * registration to it. The bit is not in 0x4000, so listeners are not reattached; they read mVm
     * at call time instead.
     */
    public void setVm(@Nullable br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x1000L;
        }
        // Tells observers of this binding that its vm property changed, before the rebind is
        // scheduled.
        notifyPropertyChanged(BR.vm);
        // Schedules executeBindings; several setVm calls before it runs merge into one pass
        // because they only OR bits into mDirtyFlags.
        super.requestRebind();
    }
    /**
     * Only stores the adapter: it sets no dirty bit and requests no rebind, so calling it triggers
     * no view update from this class.
     */
    public void setCompanySpinnerAdapter(@Nullable android.widget.ArrayAdapter CompanySpinnerAdapter) {
        this.mCompanySpinnerAdapter = CompanySpinnerAdapter;
    }

    /**
     * localFieldId is the id passed to updateRegistration for that observable (0 level1, 1 level2,
     * 2 company, 3 unit list, 4 company list, 5 unit, 6 level1 list, 7 department, 8 cost center
     * list, 9 level2 list, 10 department list, 11 cost center). Returning true makes the base
     * class schedule a rebind; unknown ids return false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case casts to the observable type registered under that id; the id and the type
        // must stay in step with executeBindings or the cast fails.
        switch (localFieldId) {
            case 0 :
                return onChangeVmLevel1Observable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level1>) object, fieldId);
            case 1 :
                return onChangeVmLevel2Observable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level2>) object, fieldId);
            case 2 :
                return onChangeVmCompanyObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Company>) object, fieldId);
            case 3 :
                return onChangeVmUnitListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Unit>>) object, fieldId);
            case 4 :
                return onChangeVmCompanyListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Company>>) object, fieldId);
            case 5 :
                return onChangeVmUnitObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Unit>) object, fieldId);
            case 6 :
                return onChangeVmLevel1ListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level1>>) object, fieldId);
            case 7 :
                return onChangeVmDepartmentObservable((androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Department>) object, fieldId);
            case 8 :
                return onChangeVmCostCenterListObservable((androidx.databinding.ObservableField<java.util.List<java.lang.String>>) object, fieldId);
            case 9 :
                return onChangeVmLevel2ListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level2>>) object, fieldId);
            case 10 :
                return onChangeVmDepartmentListObservable((androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Department>>) object, fieldId);
            case 11 :
                return onChangeVmCostCenterObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Each onChange handler reacts only to a change reported with BR._all and sets bit 1 <<
     * localFieldId, here id 0 giving 0x1; any other field id returns false and schedules nothing.
     */
    private boolean onChangeVmLevel1Observable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level1> VmLevel1Observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 1, bit 0x2; gates the level 2 selection block.
     */
    private boolean onChangeVmLevel2Observable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level2> VmLevel2Observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 2, bit 0x4. This single bit drives the company selection and all extra 1 and extra 2
     * views, since they are all derived from the selected company.
     */
    private boolean onChangeVmCompanyObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Company> VmCompanyObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 3, bit 0x8; gates the unit list and the unit section visibility.
     */
    private boolean onChangeVmUnitListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Unit>> VmUnitListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 4, bit 0x10; gates the company list and the company section visibility.
     */
    private boolean onChangeVmCompanyListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Company>> VmCompanyListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 5, bit 0x20; gates the unit selection.
     */
    private boolean onChangeVmUnitObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Unit> VmUnitObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 6, bit 0x40; gates the level 1 list and its section visibility.
     */
    private boolean onChangeVmLevel1ListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level1>> VmLevel1ListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 7, bit 0x80; gates the department selection.
     */
    private boolean onChangeVmDepartmentObservable(androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Department> VmDepartmentObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 8, bit 0x100; gates the cost center list and its section visibility.
     */
    private boolean onChangeVmCostCenterListObservable(androidx.databinding.ObservableField<java.util.List<java.lang.String>> VmCostCenterListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 9, bit 0x200; gates the level 2 list and its section visibility.
     */
    private boolean onChangeVmLevel2ListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level2>> VmLevel2ListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 10, bit 0x400; gates the department list and its section visibility.
     */
    private boolean onChangeVmDepartmentListObservable(androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Department>> VmDepartmentListObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    /**
     * Id 11, bit 0x800, the highest observable bit; bit 0x1000 is the vm bit and 0x4000 the
     * full-rebind bit.
     */
    private boolean onChangeVmCostCenterObservable(androidx.databinding.ObservableField<java.lang.String> VmCostCenterObservable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs in two phases: first compute every value whose mask matches the dirty bits, then apply
     * those values to views under the same masks, so a view is only touched when its value was
     * just computed.
     */
    @Override
    protected void executeBindings() {
        // Snapshot and reset happen under the lock, so a change arriving while views are being
        // updated sets a fresh bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The view model is read once so every block in this pass uses the same instance even if
        // setVm runs meanwhile.
        br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
        // Locals start as null, false or 0; a skipped block leaves them at these defaults, but its
        // view block is skipped too because both test the same mask. A visibility of 0 equals
        // View.VISIBLE.
        androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level1> vmLevel1Observable = null;
        br.com.renrabex.taxifonecliente.model.Level1 vmLevel1ObservableGet = null;
        androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Level2> vmLevel2Observable = null;
        br.com.renrabex.taxifonecliente.model.Level2 vmLevel2ObservableGet = null;
        androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Company> vmCompanyObservable = null;
        br.com.renrabex.taxifonecliente.model.Company vmCompanyObservableGet = null;
        java.lang.String vmExtra1 = null;
        java.lang.String vmExtra2 = null;
        java.util.List<java.lang.String> vmExtra1List = null;
        java.util.List<java.lang.String> vmExtra2List = null;
        boolean vmShowExtra1 = false;
        boolean vmShowExtra2 = false;
        int vmExtra1LayoutVisibility = 0;
        int vmExtra2LayoutVisibility = 0;
        int vmExtra1EditTextVisibility = 0;
        int vmExtra2EditTextVisibility = 0;
        int vmExtra1SpinnerVisibility = 0;
        int vmExtra2SpinnerVisibility = 0;
        androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Unit>> vmUnitListObservable = null;
        java.util.List vmUnitListObservableGet = null;
        int vmUnitSectionVisibility = 0;
        androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Company>> vmCompanyListObservable = null;
        java.util.List vmCompanyListObservableGet = null;
        int vmCompanySectionVisibility = 0;
        androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Unit> vmUnitObservable = null;
        br.com.renrabex.taxifonecliente.model.Unit vmUnitObservableGet = null;
        androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level1>> vmLevel1ListObservable = null;
        java.util.List vmLevel1ListObservableGet = null;
        int vmLevel1SectionVisibility = 0;
        androidx.databinding.ObservableField<br.com.renrabex.taxifonecliente.model.Department> vmDepartmentObservable = null;
        br.com.renrabex.taxifonecliente.model.Department vmDepartmentObservableGet = null;
        androidx.databinding.ObservableField<java.util.List<java.lang.String>> vmCostCenterListObservable = null;
        java.util.List vmCostCenterListObservableGet = null;
        int vmCostCenterSectionVisibility = 0;
        androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Level2>> vmLevel2ListObservable = null;
        java.util.List vmLevel2ListObservableGet = null;
        int vmLevel2SectionVisibility = 0;
        androidx.databinding.ObservableField<java.util.List<br.com.renrabex.taxifonecliente.model.Department>> vmDepartmentListObservable = null;
        java.util.List vmDepartmentListObservableGet = null;
        int vmDepartmentSectionVisibility = 0;
        androidx.databinding.ObservableField<java.lang.String> vmCostCenterObservable = null;
        java.lang.String vmCostCenterObservableGet = null;

        // 0x5fff covers bits 0–12 and bit 14, i.e. every bit any mask below tests, so with no
        // relevant bit set the whole compute phase is skipped.
        if ((dirtyFlags & 0x5fffL) != 0) {


            // Each block tests its own bit plus 0x1000 (vm replaced) and 0x4000 (full rebind);
            // e.g. a level2 change alone gives 0x2, and 0x2 & 0x5001 = 0, so this block is
            // skipped.
            if ((dirtyFlags & 0x5001L) != 0) {

                    if (vm != null) {
                        // read vm.level1Observable
                        vmLevel1Observable = vm.level1Observable;
                    }
                    // Moves the change listener for id 0 to the observable now held by the view
                    // model; with a null vm the old registration is simply removed.
                    updateRegistration(0, vmLevel1Observable);


                    // The value is null if the observable itself is null, which leaves the level 1
                    // spinner's selection set to null.
                    if (vmLevel1Observable != null) {
                        // read vm.level1Observable.get()
                        vmLevel1ObservableGet = vmLevel1Observable.get();
                    }
            }
            if ((dirtyFlags & 0x5002L) != 0) {

                    if (vm != null) {
                        // read vm.level2Observable
                        vmLevel2Observable = vm.level2Observable;
                    }
                    // Re-registers id 1 so later level 2 changes reach onChangeVmLevel2Observable.
                    updateRegistration(1, vmLevel2Observable);


                    if (vmLevel2Observable != null) {
                        // read vm.level2Observable.get()
                        vmLevel2ObservableGet = vmLevel2Observable.get();
                    }
            }
            // Company block: besides the selected company it derives everything the two extra rows
            // show from it.
            if ((dirtyFlags & 0x5004L) != 0) {

                    if (vm != null) {
                        // read vm.companyObservable
                        vmCompanyObservable = vm.companyObservable;
                    }
                    // Id 2 must match case 2 of onFieldChange, where the object is cast to the
                    // company observable type.
                    updateRegistration(2, vmCompanyObservable);


                    if (vmCompanyObservable != null) {
                        // read vm.companyObservable.get()
                        vmCompanyObservableGet = vmCompanyObservable.get();
                    }
                    // With no selected company all extras keep their defaults: isShowExtra flags
                    // false, so both extra layouts become GONE, and texts and lists stay null.
                    if (vmCompanyObservableGet != null) {
                        // read vm.companyObservable.get().getExtra2()
                        vmExtra2 = vmCompanyObservableGet.getExtra2();
                        // read vm.companyObservable.get().getExtra1List()
                        vmExtra1List = vmCompanyObservableGet.getExtra1List();
                        // read vm.companyObservable.get().getExtra2List()
                        vmExtra2List = vmCompanyObservableGet.getExtra2List();
                        // read vm.companyObservable.get().isShowExtra1()
                        vmShowExtra1 = vmCompanyObservableGet.isShowExtra1();
                        // read vm.companyObservable.get().isShowExtra2()
                        vmShowExtra2 = vmCompanyObservableGet.isShowExtra2();
                        // read vm.companyObservable.get().getExtra1()
                        vmExtra1 = vmCompanyObservableGet.getExtra1();
                    }

                // Records in the local dirty copy which branch of isShowExtra1 applies (0x10000
                // true, 0x8000 false); the layout visibility itself is computed just below from
                // the same flag.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmShowExtra1) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                // Same recording for isShowExtra2: 0x100000 when true, 0x80000 when false.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmShowExtra2) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }


                    // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra1List())
                    boolean vmExtra1ListIsNullOrEmpty = LangUtil.isNullOrEmpty(vmExtra1List);
                    // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra2List())
                    boolean vmExtra2ListIsNullOrEmpty = LangUtil.isNullOrEmpty(vmExtra2List);
                    // read vm.companyObservable.get().isShowExtra1() ? View.VISIBLE : View.GONE
                    vmExtra1LayoutVisibility = ((vmShowExtra1) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read vm.companyObservable.get().isShowExtra2() ? View.VISIBLE : View.GONE
                    vmExtra2LayoutVisibility = ((vmShowExtra2) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // Records whether the extra 1 list is null or empty (0x400000) or not (0x200000)
                // in the local dirty copy.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmExtra1ListIsNullOrEmpty) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }
                // Same recording for the extra 2 list: 0x40000 for null or empty, 0x20000
                // otherwise.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmExtra2ListIsNullOrEmpty) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }


                    // read !LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra1List())
                    boolean vmExtra1ListIsNotEmpty = !vmExtra1ListIsNullOrEmpty;
                    // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra1List()) ? View.VISIBLE : View.GONE
                    vmExtra1EditTextVisibility = ((vmExtra1ListIsNullOrEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra2List()) ? View.VISIBLE : View.GONE
                    vmExtra2EditTextVisibility = ((vmExtra2ListIsNullOrEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read !LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra2List())
                    boolean vmExtra2ListIsNotEmpty = !vmExtra2ListIsNullOrEmpty;
                // For each extra, the edit text is VISIBLE when its list is null or empty and the
                // spinner when it is not, so exactly one of the pair is shown; e.g. a list of two
                // entries gives spinner VISIBLE and edit text GONE. The enclosing layout still
                // follows isShowExtra.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmExtra1ListIsNotEmpty) {
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x2000000L;
                    }
                }
                // Records the negated extra 2 emptiness in the local copy: 0x1000000 when the list
                // has entries, 0x800000 otherwise.
                if((dirtyFlags & 0x5004L) != 0) {
                    if(vmExtra2ListIsNotEmpty) {
                            dirtyFlags |= 0x1000000L;
                    }
                    else {
                            dirtyFlags |= 0x800000L;
                    }
                }


                    // read !LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra1List()) ? View.VISIBLE : View.GONE
                    vmExtra1SpinnerVisibility = ((vmExtra1ListIsNotEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read !LangUtil.isNullOrEmpty(vm.companyObservable.get().getExtra2List()) ? View.VISIBLE : View.GONE
                    vmExtra2SpinnerVisibility = ((vmExtra2ListIsNotEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Unit list block: reads the list and asks the view model for the section visibility
            // derived from it.
            if ((dirtyFlags & 0x5008L) != 0) {

                    if (vm != null) {
                        // read vm.unitListObservable
                        vmUnitListObservable = vm.unitListObservable;
                    }
                    updateRegistration(3, vmUnitListObservable);


                    if (vmUnitListObservable != null) {
                        // read vm.unitListObservable.get()
                        vmUnitListObservableGet = vmUnitListObservable.get();
                    }


                    // Only called with a non-null vm; with a null vm the visibility stays 0, which
                    // is View.VISIBLE.
                    if (vm != null) {
                        // read vm.listSectionVisibility(vm.unitListObservable.get())
                        vmUnitSectionVisibility = vm.listSectionVisibility(vmUnitListObservableGet);
                    }
            }
            // Company list block; unlike the other lists it uses companySectionVisibility rather
            // than listSectionVisibility.
            if ((dirtyFlags & 0x5010L) != 0) {

                    if (vm != null) {
                        // read vm.companyListObservable
                        vmCompanyListObservable = vm.companyListObservable;
                    }
                    // Id 4 keeps company list changes flowing to onChangeVmCompanyListObservable.
                    updateRegistration(4, vmCompanyListObservable);


                    if (vmCompanyListObservable != null) {
                        // read vm.companyListObservable.get()
                        vmCompanyListObservableGet = vmCompanyListObservable.get();
                    }


                    // The list value passed may be null when the observable is null; how that maps
                    // to a visibility is decided by the view model.
                    if (vm != null) {
                        // read vm.companySectionVisibility(vm.companyListObservable.get())
                        vmCompanySectionVisibility = vm.companySectionVisibility(vmCompanyListObservableGet);
                    }
            }
            // Unit selection block; only the selected value is read, the spinner update comes
            // later.
            if ((dirtyFlags & 0x5020L) != 0) {

                    if (vm != null) {
                        // read vm.unitObservable
                        vmUnitObservable = vm.unitObservable;
                    }
                    updateRegistration(5, vmUnitObservable);


                    if (vmUnitObservable != null) {
                        // read vm.unitObservable.get()
                        vmUnitObservableGet = vmUnitObservable.get();
                    }
            }
            // Level 1 list block, same shape as the unit list block with id 6.
            if ((dirtyFlags & 0x5040L) != 0) {

                    if (vm != null) {
                        // read vm.level1ListObservable
                        vmLevel1ListObservable = vm.level1ListObservable;
                    }
                    updateRegistration(6, vmLevel1ListObservable);


                    if (vmLevel1ListObservable != null) {
                        // read vm.level1ListObservable.get()
                        vmLevel1ListObservableGet = vmLevel1ListObservable.get();
                    }


                    if (vm != null) {
                        // read vm.listSectionVisibility(vm.level1ListObservable.get())
                        vmLevel1SectionVisibility = vm.listSectionVisibility(vmLevel1ListObservableGet);
                    }
            }
            // Department selection block, id 7.
            if ((dirtyFlags & 0x5080L) != 0) {

                    if (vm != null) {
                        // read vm.departmentObservable
                        vmDepartmentObservable = vm.departmentObservable;
                    }
                    updateRegistration(7, vmDepartmentObservable);


                    if (vmDepartmentObservable != null) {
                        // read vm.departmentObservable.get()
                        vmDepartmentObservableGet = vmDepartmentObservable.get();
                    }
            }
            // Cost center list block, id 8; its items are plain strings.
            if ((dirtyFlags & 0x5100L) != 0) {

                    if (vm != null) {
                        // read vm.costCenterListObservable
                        vmCostCenterListObservable = vm.costCenterListObservable;
                    }
                    updateRegistration(8, vmCostCenterListObservable);


                    if (vmCostCenterListObservable != null) {
                        // read vm.costCenterListObservable.get()
                        vmCostCenterListObservableGet = vmCostCenterListObservable.get();
                    }


                    if (vm != null) {
                        // read vm.listSectionVisibility(vm.costCenterListObservable.get())
                        vmCostCenterSectionVisibility = vm.listSectionVisibility(vmCostCenterListObservableGet);
                    }
            }
            // Level 2 list block, id 9.
            if ((dirtyFlags & 0x5200L) != 0) {

                    if (vm != null) {
                        // read vm.level2ListObservable
                        vmLevel2ListObservable = vm.level2ListObservable;
                    }
                    updateRegistration(9, vmLevel2ListObservable);


                    if (vmLevel2ListObservable != null) {
                        // read vm.level2ListObservable.get()
                        vmLevel2ListObservableGet = vmLevel2ListObservable.get();
                    }


                    if (vm != null) {
                        // read vm.listSectionVisibility(vm.level2ListObservable.get())
                        vmLevel2SectionVisibility = vm.listSectionVisibility(vmLevel2ListObservableGet);
                    }
            }
            // Department list block, id 10.
            if ((dirtyFlags & 0x5400L) != 0) {

                    if (vm != null) {
                        // read vm.departmentListObservable
                        vmDepartmentListObservable = vm.departmentListObservable;
                    }
                    updateRegistration(10, vmDepartmentListObservable);


                    if (vmDepartmentListObservable != null) {
                        // read vm.departmentListObservable.get()
                        vmDepartmentListObservableGet = vmDepartmentListObservable.get();
                    }


                    if (vm != null) {
                        // read vm.listSectionVisibility(vm.departmentListObservable.get())
                        vmDepartmentSectionVisibility = vm.listSectionVisibility(vmDepartmentListObservableGet);
                    }
            }
            // Cost center selection block, id 11, the last observable.
            if ((dirtyFlags & 0x5800L) != 0) {

                    if (vm != null) {
                        // read vm.costCenterObservable
                        vmCostCenterObservable = vm.costCenterObservable;
                    }
                    updateRegistration(11, vmCostCenterObservable);


                    if (vmCostCenterObservable != null) {
                        // read vm.costCenterObservable.get()
                        vmCostCenterObservableGet = vmCostCenterObservable.get();
                    }
            }
        }
        // View phase: each block below repeats the mask of the compute block that produced its
        // values.
        if ((dirtyFlags & 0x5010L) != 0) {

            this.companyLayout.setVisibility(vmCompanySectionVisibility);
            // For every spinner, when list and selection are both dirty, the option list is set in
            // an earlier statement than the selected option.
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.companySpinner, vmCompanyListObservableGet);
        }
        // Company selection and both extra rows share the company bit, so a change of company
        // refreshes all of them together.
        if ((dirtyFlags & 0x5004L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.companySpinner, vmCompanyObservableGet);
            // Visibility of edit text, layout and spinner are set independently; a layout that is
            // GONE hides its child views whatever their own visibility.
            this.extra1EditText.setVisibility(vmExtra1EditTextVisibility);
            this.extra1Layout.setVisibility(vmExtra1LayoutVisibility);
            this.extra1Spinner.setVisibility(vmExtra1SpinnerVisibility);
            // Extra lists are bound straight from the company model, not from a separate
            // observable, so they only refresh when companyObservable changes.
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.extra1Spinner, vmExtra1List);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.extra1TextView, vmExtra1);
            this.extra2EditText.setVisibility(vmExtra2EditTextVisibility);
            this.extra2Layout.setVisibility(vmExtra2LayoutVisibility);
            this.extra2Spinner.setVisibility(vmExtra2SpinnerVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.extra2Spinner, vmExtra2List);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.extra2TextView, vmExtra2);
        }
        // Listeners are attached only on a full rebind, i.e. after construction or invalidateAll,
        // not when setVm or an observable changes.
        if ((dirtyFlags & 0x4000L) != 0) {

            // OnNothingSelected and InverseBindingListener are null, so only item selections are
            // reported, and only through mCallback1 for the company spinner.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.companySpinner, mCallback1, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            // Cost center uses callback id 6 and department id 5; the ids do not follow the order
            // of the statements here.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.costCenterSpinner, mCallback6, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.departmentSpinner, mCallback5, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.level1Spinner, mCallback2, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.level2Spinner, mCallback3, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.unitSpinner, mCallback4, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
        }
        // Cost center section visibility and its option list share bit 0x100.
        if ((dirtyFlags & 0x5100L) != 0) {

            this.costCenterLayout.setVisibility(vmCostCenterSectionVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.costCenterSpinner, vmCostCenterListObservableGet);
        }
        // Cost center selection has its own bit 0x800, so a new selection does not reload the
        // list.
        if ((dirtyFlags & 0x5800L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.costCenterSpinner, vmCostCenterObservableGet);
        }
        // Department section visibility and option list, bit 0x400.
        if ((dirtyFlags & 0x5400L) != 0) {

            this.departmentLayout.setVisibility(vmDepartmentSectionVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.departmentSpinner, vmDepartmentListObservableGet);
        }
        // Department selection, bit 0x80.
        if ((dirtyFlags & 0x5080L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.departmentSpinner, vmDepartmentObservableGet);
        }
        // Level 1 section visibility and option list, bit 0x40.
        if ((dirtyFlags & 0x5040L) != 0) {

            this.level1Layout.setVisibility(vmLevel1SectionVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.level1Spinner, vmLevel1ListObservableGet);
        }
        // Level 1 selection, bit 0x1.
        if ((dirtyFlags & 0x5001L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.level1Spinner, vmLevel1ObservableGet);
        }
        // Level 2 section visibility and option list, bit 0x200.
        if ((dirtyFlags & 0x5200L) != 0) {

            this.level2Layout.setVisibility(vmLevel2SectionVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.level2Spinner, vmLevel2ListObservableGet);
        }
        // Level 2 selection, bit 0x2.
        if ((dirtyFlags & 0x5002L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.level2Spinner, vmLevel2ObservableGet);
        }
        // Unit section visibility and option list, bit 0x8.
        if ((dirtyFlags & 0x5008L) != 0) {

            this.unitLayout.setVisibility(vmUnitSectionVisibility);
            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOptionList(this.unitSpinner, vmUnitListObservableGet);
        }
        // Unit selection, bit 0x20.
        if ((dirtyFlags & 0x5020L) != 0) {

            br.com.renrabex.taxifonecliente.util.SpinnerOptionBinding.setspinnerOption(this.unitSpinner, vmUnitObservableGet);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnItemSelected(int sourceId , android.widget.AdapterView callbackArg_0, android.view.View callbackArg_1, int callbackArg_2, long callbackArg_3) {
        // sourceId is the id the OnItemSelected callback was built with; the remaining arguments
        // are the adapter view, the selected item view, its position and its row id, forwarded
        // unchanged.
        switch(sourceId) {
            // Id 1 comes from mCallback1 on the company spinner.
            case 1: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                // With no view model set the selection is dropped silently.
                if (vmJavaLangObjectNull) {
                    vm.companyOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            // Id 2 comes from mCallback2 on the level 1 spinner.
            case 2: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.level1OnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            // Id 3 comes from mCallback3 on the level 2 spinner.
            case 3: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.level2OnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            // Id 4 comes from mCallback4 on the unit spinner.
            case 4: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.unitOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            // Id 5 comes from mCallback5 on the department spinner.
            case 5: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.departmentOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
            // Id 6 comes from mCallback6 on the cost center spinner; an id outside 1–6 matches no
            // case and does nothing.
            case 6: {
                // localize variables for thread safety
                br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.costCenterOnItemSelected(callbackArg_0, callbackArg_1, callbackArg_2, callbackArg_3);
                }
                break;
            }
        }
    }
    /* flag mapping
        flag 0 (0x1L): vm.level1Observable
        flag 1 (0x2L): vm.level2Observable
        flag 2 (0x4L): vm.companyObservable
        flag 3 (0x8L): vm.unitListObservable
        flag 4 (0x10L): vm.companyListObservable
        flag 5 (0x20L): vm.unitObservable
        flag 6 (0x40L): vm.level1ListObservable
        flag 7 (0x80L): vm.departmentObservable
        flag 8 (0x100L): vm.costCenterListObservable
        flag 9 (0x200L): vm.level2ListObservable
        flag 10 (0x400L): vm.departmentListObservable
        flag 11 (0x800L): vm.costCenterObservable
        flag 12 (0x1000L): vm
        flag 14 (0x4000L): full rebind
    flag mapping end*/
}
