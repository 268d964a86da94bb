package br.com.renrabex.taxifonecliente;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import br.com.renrabex.taxifonecliente.databinding.NewCallTaxiCompanyActivityBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's binder mapper (what the data binding compiler writes): the one layout with bindings,
 * new_call_taxi_company_activity, whose root carries the tag "layout/new_call_taxi_company_activity_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final String LAYOUT_TAG = "layout/new_call_taxi_company_activity_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.new_call_taxi_company_activity) {
            return null;
        }
        Object tag = view.getTag();
        if (!LAYOUT_TAG.equals(tag)) {
            throw new IllegalArgumentException("The tag for new_call_taxi_company_activity is invalid. Received: " + tag);
        }
        return new NewCallTaxiCompanyActivityBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout of the app has a merge root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return LAYOUT_TAG.equals(tag) ? R.layout.new_call_taxi_company_activity : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return BrLookup.KEYS.get(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class BrLookup {
        static final SparseArray<String> KEYS = new SparseArray<>(3);

        static {
            KEYS.put(BR._all, "_all");
            KEYS.put(BR.companySpinnerAdapter, "companySpinnerAdapter");
            KEYS.put(BR.vm, "vm");
        }
    }
}
