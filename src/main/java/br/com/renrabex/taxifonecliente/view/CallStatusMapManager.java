/*
 * Abstract base for the map on the call-status screen, with a factory that picks the
 * implementation from a map type string. "native" yields the native manager, while "google",
 * "bing" and "here" yield the web manager with that name. Any other value falls back to "bing".
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

public abstract class CallStatusMapManager {

	protected CallStatusFragment callStatusFragment;

	protected Activity activity;
	
	public static CallStatusMapManager create(CallStatusFragment mapFragment, String mapType) {
		
		// mapType must not be null, since equals is called on it.
		if (mapType.equals("native")) {
			return new NativeCallStatusMapManager(mapFragment);
		}
		else if (mapType.equals("google")) {
			return new WebCallStatusMapManager(mapFragment, mapType);
		}
		else if (mapType.equals("bing")) {
			return new WebCallStatusMapManager(mapFragment, "bing");
		}
		else if (mapType.equals("here")) {
			return new WebCallStatusMapManager(mapFragment, "here");
		}
		else {
			return new WebCallStatusMapManager(mapFragment, "bing");
		}
	}

	public CallStatusMapManager(CallStatusFragment fragment) {
		this.callStatusFragment = fragment;
		// The activity is captured once here, so the fragment must already be attached or this
		// stays null.
		this.activity = fragment.getActivity();
	}
	
    public abstract void onCreateView();

	public abstract void onStart();

	public abstract void showDestination(LatLng destLatLng);

	public abstract void showPassenger(LatLng passLatLng);

	public abstract void showTaxi(LatLng taxiLatLng, String rideStatus);

	public abstract void clearMap();

	public abstract void hidePassenger();

	public abstract void hideTaxi();

	public abstract void fitContent();

	public abstract void goToLocation(LatLng location, int zoom);

}
