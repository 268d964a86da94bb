/*
 * Gives typed access to the views of the new_call_taxi_company_activity layout, plus two bindable
 * variables: a CallTaxiCompanyVM view model and an ArrayAdapter for the company spinner. The
 * constructor takes every view as an argument, and a concrete subclass must implement both
 * setters. The static inflate and bind methods all end in ViewDataBinding calls that pass this
 * layout's resource id. The overloads without a component argument pass DataBindingUtil's default
 * component.
 */
package br.com.renrabex.taxifonecliente.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVM;

/**
 * Abstract because setVm and setCompanySpinnerAdapter have no body here. The getters only return
 * the protected fields, so what they return depends on the subclass writing to mVm and
 * mCompanySpinnerAdapter.
 */
public abstract class NewCallTaxiCompanyActivityBinding extends ViewDataBinding {
  @NonNull
  public final View actionbarToolbar;

  @NonNull
  public final LinearLayout companyLayout;

  @NonNull
  public final Spinner companySpinner;

  @NonNull
  public final LinearLayout costCenterLayout;

  @NonNull
  public final Spinner costCenterSpinner;

  @NonNull
  public final LinearLayout departmentLayout;

  @NonNull
  public final Spinner departmentSpinner;

  @NonNull
  public final EditText extra1EditText;

  @NonNull
  public final LinearLayout extra1Layout;

  @NonNull
  public final Spinner extra1Spinner;

  @NonNull
  public final TextView extra1TextView;

  @NonNull
  public final EditText extra2EditText;

  @NonNull
  public final LinearLayout extra2Layout;

  @NonNull
  public final Spinner extra2Spinner;

  @NonNull
  public final TextView extra2TextView;

  @NonNull
  public final LinearLayout level1Layout;

  @NonNull
  public final TextView level1NameTextView;

  @NonNull
  public final Spinner level1Spinner;

  @NonNull
  public final LinearLayout level2Layout;

  @NonNull
  public final TextView level2NameTextView;

  @NonNull
  public final Spinner level2Spinner;

  @NonNull
  public final TextView level3NameTextView;

  @NonNull
  public final TextView level4NameTextView;

  @NonNull
  public final TextView level5NameTextView;

  @NonNull
  public final Button okButton;

  @NonNull
  public final LinearLayout unitLayout;

  @NonNull
  public final Spinner unitSpinner;

  /**
   * Nothing in this class assigns this field. getVm returns null until a subclass setter has
   * stored a value.
   */
  @Bindable
  protected CallTaxiCompanyVM mVm;

  /**
   * A raw ArrayAdapter, so the element type of the company list is not checked at compile time.
   * getCompanySpinnerAdapter returns null until a subclass setter stores one.
   */
  @Bindable
  protected ArrayAdapter mCompanySpinnerAdapter;

  /**
   * The views must be passed in exactly this parameter order, because each argument is copied into
   * the matching final field. _localFieldCount goes to ViewDataBinding as the number of observed
   * local fields.
   */
  protected NewCallTaxiCompanyActivityBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View actionbarToolbar, LinearLayout companyLayout, Spinner companySpinner,
      LinearLayout costCenterLayout, Spinner costCenterSpinner, LinearLayout departmentLayout,
      Spinner departmentSpinner, EditText extra1EditText, LinearLayout extra1Layout,
      Spinner extra1Spinner, TextView extra1TextView, EditText extra2EditText,
      LinearLayout extra2Layout, Spinner extra2Spinner, TextView extra2TextView,
      LinearLayout level1Layout, TextView level1NameTextView, Spinner level1Spinner,
      LinearLayout level2Layout, TextView level2NameTextView, Spinner level2Spinner,
      TextView level3NameTextView, TextView level4NameTextView, TextView level5NameTextView,
      Button okButton, LinearLayout unitLayout, Spinner unitSpinner) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionbarToolbar = actionbarToolbar;
    this.companyLayout = companyLayout;
    this.companySpinner = companySpinner;
    this.costCenterLayout = costCenterLayout;
    this.costCenterSpinner = costCenterSpinner;
    this.departmentLayout = departmentLayout;
    this.departmentSpinner = departmentSpinner;
    this.extra1EditText = extra1EditText;
    this.extra1Layout = extra1Layout;
    this.extra1Spinner = extra1Spinner;
    this.extra1TextView = extra1TextView;
    this.extra2EditText = extra2EditText;
    this.extra2Layout = extra2Layout;
    this.extra2Spinner = extra2Spinner;
    this.extra2TextView = extra2TextView;
    this.level1Layout = level1Layout;
    this.level1NameTextView = level1NameTextView;
    this.level1Spinner = level1Spinner;
    this.level2Layout = level2Layout;
    this.level2NameTextView = level2NameTextView;
    this.level2Spinner = level2Spinner;
    this.level3NameTextView = level3NameTextView;
    this.level4NameTextView = level4NameTextView;
    this.level5NameTextView = level5NameTextView;
    this.okButton = okButton;
    this.unitLayout = unitLayout;
    this.unitSpinner = unitSpinner;
  }

  /**
   * The concrete subclass implements this. The getter below reads mVm, so the subclass must store
   * the value there.
   */
  public abstract void setVm(@Nullable CallTaxiCompanyVM vm);

  @Nullable
  public CallTaxiCompanyVM getVm() {
    return mVm;
  }

  /**
   * Implemented by the subclass; the getter below reads mCompanySpinnerAdapter.
   */
  public abstract void setCompanySpinnerAdapter(@Nullable ArrayAdapter companySpinnerAdapter);

  @Nullable
  public ArrayAdapter getCompanySpinnerAdapter() {
    return mCompanySpinnerAdapter;
  }

  /**
   * attachToRoot decides whether the inflated layout is added to root right away or only takes its
   * layout params from it.
   */
  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout by its fixed resource id, and the result is cast to this
    // binding type.
    return (NewCallTaxiCompanyActivityBinding)ViewDataBinding.<NewCallTaxiCompanyActivityBinding>inflateInternal(inflater, R.layout.new_call_taxi_company_activity, root, attachToRoot, component);
  }

  @NonNull
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NewCallTaxiCompanyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent with attachToRoot false, so no parent layout params are applied to the
    // inflated root.
    return (NewCallTaxiCompanyActivityBinding)ViewDataBinding.<NewCallTaxiCompanyActivityBinding>inflateInternal(inflater, R.layout.new_call_taxi_company_activity, null, false, component);
  }

  /**
   * Binds a view that already exists, such as one set by an activity, instead of inflating a new
   * one. The view is expected to be the root of this layout.
   */
  public static NewCallTaxiCompanyActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static NewCallTaxiCompanyActivityBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id is passed along so the binding is checked against this specific layout.
    return (NewCallTaxiCompanyActivityBinding)bind(component, view, R.layout.new_call_taxi_company_activity);
  }
}
