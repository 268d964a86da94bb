/*
 * Loads a ride-tracking map page from the app's assets into a WebView and places the passenger,
 * taxi and destination on it by running JavaScript commands. Until the page reports it has loaded,
 * passenger and taxi positions are buffered in fields, and a single pending callback replays them
 * after the load. Hiding the taxi and showing the destination do nothing before the load. The show
 * and hide methods are synchronized on the fragment instance.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

//Esta classe não é um fragment do próprio google maps
public class WebCallStatusMapFragment extends Fragment {
    public static String TAG = WebCallStatusMapFragment.class.getSimpleName();
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";
    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private JsInterface jsInterface;
    private WebView webView;
    /**
     * Set whenever a passenger or taxi position arrives before the load. Both setters store the
     * same replay, so neither one overwrites the other.
     */
    private Callback mapOnLoadCallback;
    private boolean isMapLoaded;
    /**
     * Buffered positions and status, kept only while the map is not loaded and cleared once they
     * are replayed.
     */
    private LatLng currentPassengerLatLng;
    private LatLng currentTaxiLatLng;
    private String currentTaxiRideStatus;
    private boolean isPageLoaded;

    public static WebCallStatusMapFragment newInstance(String mapType) {
        WebCallStatusMapFragment fragment = new WebCallStatusMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, mapType);
        fragment.setArguments(args);
        return fragment;
    }

    //------------------->> ciclo de vida ---------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.map_web_view, container, false);

        webView = root.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        isMapLoaded = false;
        isPageLoaded = false;

        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        String apiKey;
        // A non-empty status map type selects the status key; otherwise the general map key is
        // used.
        if (!StringUtils.isNullOrEmpty(config.getMapTypeStatus())) {
            apiKey = config.getMapKeyStatus();
        } else {
            apiKey = config.getMapKey();
        }

        // Quoted for JavaScript, so a key k becomes 'k', or the literal null when the key is
        // empty.
        String parsedApiKey = StringUtils.isNullOrEmpty(apiKey) ? "null" : "'" + apiKey + "'";

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Ensures loadMap runs once, even if onPageFinished fires again.
                if (isPageLoaded) {
                    return;
                }
                isPageLoaded = true;

                String loadMapCommand = "loadMap(" + parsedApiKey + ", 'android')";
                // the command carries the map key, so it is not logged
                Log.d(TAG, "executando js: loadMap");
                webView.loadUrl("javascript:" + loadMapCommand);
            }
        });

        jsInterface = new JsInterface();
        // Added before the asset page loads, so the page can reach the bridge.
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        // Only google, bing and here load a page. Any other value leaves the WebView empty, so the
        // map never reports as loaded.
        String webMapType = getArguments().getString(ARG_WEB_MAP_TYPE);
        if (webMapType != null) {

            if (webMapType.equals("google")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_google.html");

            } else if (webMapType.equals("bing")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_bing.html");

            } else if (webMapType.equals("here")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_here.html");
            }
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public LatLng parseLatLng(String coordinate) {
        // Strips the outer characters and splits on the comma, so "(1.5,2.5)" gives 1.5 and 2.5.
        coordinate = coordinate.substring(1, coordinate.length() - 1);
        String[] split = coordinate.split(",");

        Double lat = Double.valueOf(split[0]);
        Double lng = Double.valueOf(split[1]);
        return new LatLng(lat, lng);
    }

    public synchronized void showPassenger(final LatLng latLng) {

        // Once loaded, the marker is drawn at once; otherwise the position is kept and replayed
        // after the load.
        if (isMapLoaded) {
            String command = "exibirPassageiro(" + latLng.latitude + ", " + latLng.longitude + ")";
            webViewExecuteJS(command);
        } else {
            currentPassengerLatLng = latLng;
            mapOnLoadCallback = () -> showPassengerAndTaxi();
        }
    }

    public synchronized void hidePassenger() {

        // Before the load, dropping the buffered position is enough, because the replay skips a
        // null passenger.
        if (isMapLoaded) {
            webViewExecuteJS("esconderPassageiro()");
        } else {
            currentPassengerLatLng = null;
        }
    }

    public synchronized void hideTaxi() {

        // Takes effect only after the map has loaded.
        if (isMapLoaded) {
            webViewExecuteJS("esconderTaxi()");
        }
    }

    public synchronized void showTaxi(LatLng latLng, String rideStatus) {

        if (isMapLoaded) {
            // The ride status is wrapped in double quotes as a JavaScript string, for example
            // exibirTaxi(1.5, 2.5, "s").
            webViewExecuteJS("exibirTaxi(" + latLng.latitude + ", " + latLng.longitude + ", \"" + rideStatus + "\")");
        } else {
            currentTaxiLatLng = latLng;
            currentTaxiRideStatus = rideStatus;
            mapOnLoadCallback = () -> showPassengerAndTaxi();
        }
    }

    public synchronized void showDestination(LatLng latLng) {

        // Only acts after the load; a destination given earlier is not buffered.
        if (isMapLoaded) {
            webViewExecuteJS("exibirDestino(" + latLng.latitude + ", " + latLng.longitude + ")");
        }
    }

    private void webViewExecuteJS(String jsCode) {
        Log.d(TAG, "executando js: " + jsCode);
        webView.loadUrl("javascript:" + jsCode);
    }

    /**
     * Runs from the pending callback after the map has loaded, so the show methods send their
     * commands straight to the page. Each buffer is cleared after use.
     */
    private void showPassengerAndTaxi() {
        if (currentPassengerLatLng != null) {
            showPassenger(currentPassengerLatLng);
            currentPassengerLatLng = null;
        }
        if (currentTaxiLatLng != null) {
            showTaxi(currentTaxiLatLng, currentTaxiRideStatus);
            currentTaxiLatLng = null;
        }
    }

    //Classe que ouve os eventos gerados lá no js ------------------->>
    class JsInterface {

        String returnValue;

        @JavascriptInterface
        public void mapOnLoad() {

            // Returns without marking the map loaded if the fragment is detached.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                isMapLoaded = true;
                if (mapOnLoadCallback != null) {
                    mapOnLoadCallback.execute();
                    mapOnLoadCallback = null;
                }
            });
        }

        public void setReturnValue(String returnValue) {
            this.returnValue = returnValue;
        }
    }
}
