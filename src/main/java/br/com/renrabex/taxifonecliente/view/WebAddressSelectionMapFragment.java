/*
 * Loads a map page from the app's assets into a WebView and drives it by running JavaScript
 * commands, while the page reports back through a bridge object registered as jsInterface. The
 * parent must be a MapFragment, which supplies the starting location and receives radar updates.
 * Commands that need the map are held in mapOnLoadCallback until the page calls mapOnLoad, which
 * sets isMapLoaded on the UI thread and runs the held action once. When the map center moves, the
 * page reports it, and the center is either snapped onto a nearby point of interest or reverse
 * geocoded into an address.
 */
package br.com.renrabex.taxifonecliente.view;

import android.location.Address;
import android.os.Build;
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
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;

import com.annimon.stream.Optional;
import com.google.android.gms.maps.model.LatLng;

//Esta classe não é um fragment do próprio google maps
public class WebAddressSelectionMapFragment extends Fragment {
    public static String TAG = WebAddressSelectionMapFragment.class.getSimpleName();
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";
    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private JsInterface jsInterface;
    private WebView webView;
    /**
     * Single pending action that runs once the page reports it has loaded; a later deferral
     * replaces an earlier one, so only the newest request survives.
     */
    private Callback mapOnLoadCallback;
    /**
     * Last map center reported by the page. When the view is rebuilt, a value kept from before
     * picks which first action is queued.
     */
    private LatLng currentPosition;
    private MapFragment mapFragment;
    /**
     * Set only on the UI thread by mapOnLoad; until then showOrigin and showOriginAndDestination
     * defer their work.
     */
    private boolean isMapLoaded;
    /**
     * Address handed over by showOrigin(LatLng, Address), passed once to the reverse-geocoding
     * task and then cleared.
     */
    private Address address;
    /**
     * One-shot flag: when set, the next position report from the page is stored but neither
     * geocoded nor snapped.
     */
    private boolean shouldSkipNextLocationChange;
    private ConfigResponse config;
    /**
     * Guards onPageFinished so the map is set up only once, even if the page finishes loading more
     * than once.
     */
    private boolean isPageLoaded;

    public static WebAddressSelectionMapFragment newInstance(String mapType) {
        WebAddressSelectionMapFragment fragment = new WebAddressSelectionMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, mapType);
        fragment.setArguments(args);
        return fragment;
    }

    //------------------->> ciclo de vida ---------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.map_web_view, container, false);

        // Cast without a check, so this fragment must be added as a child of a MapFragment, as the
        // manager does.
        mapFragment = (MapFragment) getParentFragment();

        webView = root.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        if (TaxifoneClientApplication.isDebuggable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        isMapLoaded = false;
        isPageLoaded = false;

        // With no known position, the parent is asked for a location and that result is shown;
        // otherwise the previous center is restored at the default zoom.
        if (currentPosition == null) {
            mapOnLoadCallback = () -> mapFragment.getLocationWithBias().doOnSuccess(location -> showOrigin(location, true)).subscribe();
        } else {
            mapOnLoadCallback = () -> showOrigin(currentPosition, true);
        }

        // This local config hides the cached field and requires a config to be stored already
        // under the key config.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        String apiKey = config.getMapKey();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                if (isPageLoaded) {
                    return;
                }
                isPageLoaded = true;

                // The key is placed inside single quotes in the JavaScript call.
                if (!StringUtils.isNullOrEmpty(apiKey)) {
                    webView.loadUrl("javascript:setChaveDoMapa('" + apiKey + "')");
                }

                // Points are inserted as a raw JavaScript expression, so an empty value becomes
                // the literal null rather than an empty argument.
                String points = config.getPoints();
                if (LangUtil.isNullOrEmpty(points)) {
                    points = "null";
                }

                String pointsImg = config.getPointsImg();
                // Unlike the points, the image value is quoted as a string: a value img becomes
                // 'img', and an empty value becomes null.
                String pointsImgParam = !LangUtil.isNullOrEmpty(pointsImg) ? String.format("'%s'", pointsImg) : "null";

                webView.loadUrl(String.format("javascript:loadMap('android', %s, %s)", points, pointsImgParam));
            }
        });

        jsInterface = new JsInterface();
        // Added before the asset page is loaded below, because bridge objects only reach pages
        // loaded after they are added.
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        // A missing or unknown map type loads no page, so the page never calls mapOnLoad and
        // deferred actions never run.
        String webMapType = getArguments().getString(ARG_WEB_MAP_TYPE);
        if (webMapType != null) {

            if (webMapType.equals("google")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_google.html");

            } else if (webMapType.equals("bing")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_bing.html");

            } else if (webMapType.equals("here")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_here.html");
            }
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Strips the first and last characters, then splits on the comma: "(-23.5, -46.6)" gives
     * latitude -23.5 and longitude -46.6, since Double.valueOf ignores the space. Input with no
     * comma, or shorter than two characters, throws.
     */
    public LatLng parseLatLng(String coordinate) {
        coordinate = coordinate.substring(1, coordinate.length() - 1);
        String[] split = coordinate.split(",");

        Double lat = Double.valueOf(split[0]);
        Double lng = Double.valueOf(split[1]);
        return new LatLng(lat, lng);
    }

    /**
     * A null position is ignored. Before the map loads, the call is stored as the pending action
     * and replayed with the same arguments by mapOnLoad.
     */
    public void showOrigin(final LatLng latLng, final boolean setDefaultZoom) {

        Log.d(TAG, String.format("showOrigin: %s", latLng == null ? "" : latLng.toString()));

        if (latLng == null) {
            return;
        }

        if (!isMapLoaded) {
            mapOnLoadCallback = () -> showOrigin(latLng, setDefaultZoom);
            return;
        }

        String zoomParam;
        // With the default zoom, the configured zoom is used, or 17 if none is set; otherwise the
        // literal null is passed as the zoom argument.
        if (setDefaultZoom) {
            Integer zoomDefaul = PreferencesUtils.getObject("config", ConfigResponse.class).getZoomDefault();
            zoomParam = (zoomDefaul == null ? Integer.valueOf(17) : zoomDefaul).toString();
        } else {
            zoomParam = "null";
        }

        // The third argument is always false here. A position of (-23.5, -46.6) at zoom 17 gives
        // showOrigin(-23.5, -46.6, false, 17).
        String url = "javascript:showOrigin(" + latLng.latitude + ", " + latLng.longitude + ", false, " + zoomParam + ")";
        webView.loadUrl(url);
    }

    /**
     * The flag is set before the move, so the page's next position report is stored without being
     * geocoded or snapped.
     */
    public void showOrigin(LatLng latLng, boolean setDefaultZoom, boolean skipGeocoder) {
        shouldSkipNextLocationChange = skipGeocoder;
        showOrigin(latLng, setDefaultZoom);
    }

    /**
     * Stores the address so the next showCurrentPosition hands it to the reverse-geocoding task.
     */
    public void showOrigin(LatLng latLng, Address address) {
        this.address = address;
        showOrigin(latLng, true);
    }

    /**
     * Reverse geocodes the last reported center together with any stored address, then clears the
     * address so it applies to one run only.
     */
    public void showCurrentPosition() {
        new ReverseGeocodeAndShowAddressTask(getActivity(), mapFragment, address).execute(currentPosition);
        address = null;
    }

    /**
     * Either position may be null and is then sent as the JavaScript literal null. Like
     * showOrigin, the call is deferred until the map loads.
     */
    public void showOriginAndDestination(LatLng originLatLng, LatLng destinationLatLng) {

        Log.d(TAG, String.format("showOriginAndDestination"));

        if (!isMapLoaded) {
            mapOnLoadCallback = () -> showOriginAndDestination(originLatLng, destinationLatLng);
            return;
        }

        String originLat = originLatLng == null ? "null" : String.valueOf(originLatLng.latitude);
        String originLng = originLatLng == null ? "null" : String.valueOf(originLatLng.longitude);
        String destinationLat = destinationLatLng == null ? "null" : String.valueOf(destinationLatLng.latitude);
        String destinationLng = destinationLatLng == null ? "null" : String.valueOf(destinationLatLng.longitude);

        String url = "javascript:showOriginAndDestination(" + originLat + ", " + originLng + ", " + destinationLat + ", " + destinationLng + ")";
        webView.loadUrl(url);
    }

    public void zoomIn() {
        String url = "javascript:zoomIn()";
        webView.loadUrl(url);
    }

    public void zoomOut() {
        String url = "javascript:zoomOut()";
        webView.loadUrl(url);
    }

    /**
     * Asks the page to report its zoom, but returns whatever zoom the page last passed to
     * setCurrentZoom, which is zero before any report.
     */
    public int getZoom() {
        String url = "javascript:getCurrentZoom()";
        webView.loadUrl(url);
        return jsInterface.currentZoom;
    }

    /**
     * Works like getZoom; the stored radius is truncated, so 1234.9 becomes 1234.
     */
    public int getCurrentRadius() {
        String url = "javascript:getCurrentRadius()";
        webView.loadUrl(url);
        return (int) jsInterface.currentRadius;
    }

    public void getDataForRadarAndExecute() {
        String url = "javascript:getDataForRadarAndExecute()";
        webView.loadUrl(url);
    }

    /**
     * The locations string is inserted as a raw JavaScript argument, so it must already be a valid
     * JavaScript expression.
     */
    public void showTaxis(String taxisLocations) {
        String url = "javascript:showTaxis(" + taxisLocations + ")";
        webView.loadUrl(url);
    }

    //Classe que ouve os eventos gerados lá no js ------------------->>
    class JsInterface {

        /**
         * Last values reported by the page, read back by getZoom and getCurrentRadius.
         */
        int currentZoom;
        double currentRadius;
        String returnValue;

        @JavascriptInterface
        public void setCurrentPosition(String latLng) {
            // The new center is stored first, so getCurrentPosition and showCurrentPosition see it
            // even when the skip flag cuts the rest short.
            currentPosition = parseLatLng(latLng);

            if (shouldSkipNextLocationChange) {
                shouldSkipNextLocationChange = false;
                return;
            }

            Optional<PointOfInterest> pointOptional = AddressService.getNearPointOfInterest(currentPosition, getConfig().getPointsItems());

            // If a point of interest is near the center but not at it, the map moves onto the
            // point without changing zoom. Otherwise the center itself is geocoded and the
            // parent's radar starts updating.
            if (pointOptional.isPresent() && !AddressService.isSameLocation(currentPosition, pointOptional.get().getLatLng())) {
                PointOfInterest poi = pointOptional.get();
                getActivity().runOnUiThread(() -> showOrigin(new LatLng(poi.lat, poi.lng), false));
            } else {
                showCurrentPosition();
                mapFragment.startUpdatingRadar();
            }
        }

        @JavascriptInterface
        public void mapOnLoad() {

            // Ignored once the fragment is detached; otherwise marks the map loaded and runs the
            // pending action on the UI thread, clearing it so it runs once.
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

        @JavascriptInterface
        public void updateRadar(int zoom, double centerLat, double centerLng, double radius) {
            // Passes the page's zoom, center and radius to the parent, which updates the radar and
            // schedules its next run.
            mapFragment.updateRadarAndScheduleNewExecution(zoom, centerLat, centerLng, radius);
        }

        @JavascriptInterface
        public void setReturnValue(String returnValue) {
            this.returnValue = returnValue;
        }

        @JavascriptInterface
        public void externalLog() {
        }

        @JavascriptInterface
        public void setCurrentZoom(int currentZoom) {
            this.currentZoom = currentZoom;
        }

        @JavascriptInterface
        public void setCurrentRadius(double currentRadius) {
            this.currentRadius = currentRadius;
        }

        @JavascriptInterface
        public void notifyDragDisabled() {
            ToastUtil.showWithMainThread("Remova o destino para mover o mapa.", getActivity());
        }
    }

    /**
     * Loaded on first use and then kept for the life of the fragment.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }

    public LatLng getCurrentPosition() {
        return currentPosition;
    }

    public boolean isMapLoaded() {
        return isMapLoaded;
    }
}
