/*
 * Hosts a map tab and a favorites tab in a FragmentTabHost built on the child fragment manager, so
 * the tab fragments live inside this fragment.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import br.com.renrabex.taxifonecliente.R;

public class LocateAddressFragment extends Fragment {

    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.locate_address_fragment, container, false);

        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        // setup must run before addTab; realtabcontent is the container in which the selected
        // tab's fragment is shown.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // The tags "map" and "favorite" identify the tabs, the labels are fixed Portuguese text,
        // and null means the tab fragment gets no arguments.
        mTabHost.addTab(mTabHost.newTabSpec("map").setIndicator("Mapa"), MapFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("favorite").setIndicator("Favoritos"), UserAddressListFragment.class, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference stops the fragment from holding the destroyed view hierarchy.
        mTabHost = null;
    }
}
