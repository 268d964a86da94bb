// Stand-in for Google Play services' GoogleMap: markers, lines, camera, padding and listeners
// kept as plain state (nothing is drawn); only the members this app calls.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** The whole world is 256 dp wide at zoom 0 (Web Mercator). */
    private static final double WORLD_DP_AT_ZOOM_0 = 256;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private MapStyleOptions mapStyle;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean cameraIdlePending;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.mapStyle = style;
        // Always reports success and ignores the style, whereas the real map returns false when
        // the style cannot be parsed.
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    /** Nothing is rendered, so the map counts as loaded as soon as the main thread is free. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        this.onMapLoadedCallback = callback;
        if (callback != null) {
            mainHandler.post(() -> {
                if (onMapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = resolve(update);
        cameraMoved();
    }

    /** The camera takes its final position at once; the idle event follows as after an animation. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = resolve(update);
        cameraMoved();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    // One idle event after a burst of camera changes, delivered on the main thread.
    private void cameraMoved() {
        if (cameraIdlePending) {
            return;
        }
        cameraIdlePending = true;
        mainHandler.post(() -> {
            cameraIdlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom));
        }
        LatLngBounds bounds = update.bounds;
        float density = displayMetrics().density;
        // Before the view is laid out, viewWidthPx and viewHeightPx fall back to the screen size,
        // so bounds still resolve; the real map throws IllegalStateException for newLatLngBounds
        // with padding before layout.
        double widthDp = Math.max(1, (viewWidthPx() - paddingLeft - paddingRight - 2 * update.padding) / density);
        double heightDp = Math.max(1, (viewHeightPx() - paddingTop - paddingBottom - 2 * update.padding) / density);

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double southY = mercatorY(bounds.southwest.latitude);
        double northY = mercatorY(bounds.northeast.latitude);
        double lngFraction = lngSpan / 360;
        double latFraction = (northY - southY) / (2 * Math.PI);

        double zoom = MAX_ZOOM;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(widthDp / WORLD_DP_AT_ZOOM_0 / lngFraction));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(heightDp / WORLD_DP_AT_ZOOM_0 / latFraction));
        }
        LatLng center = new LatLng(latitudeOf((southY + northY) / 2), bounds.southwest.longitude + lngSpan / 2);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    // What the view shows around the camera target, which sits in the middle of the padded area.
    private LatLngBounds visibleBounds() {
        DisplayMetrics metrics = displayMetrics();
        float density = metrics.density;
        int width = viewWidthPx();
        int height = viewHeightPx();
        double targetX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        double targetY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        double worldDp = WORLD_DP_AT_ZOOM_0 * Math.pow(2, cameraPosition.zoom);

        LatLng target = cameraPosition.target;
        double west = target.longitude - targetX / density / worldDp * 360;
        double east = target.longitude + (width - targetX) / density / worldDp * 360;
        if (east - west >= 360) {
            west = -180;
            east = 179.999999;
        }
        double centerY = mercatorY(target.latitude);
        double north = latitudeOf(centerY + targetY / density / worldDp * 2 * Math.PI);
        double south = latitudeOf(centerY - (height - targetY) / density / worldDp * 2 * Math.PI);
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private int viewWidthPx() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : displayMetrics().widthPixels;
    }

    private int viewHeightPx() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : displayMetrics().heightPixels;
    }

    private DisplayMetrics displayMetrics() {
        View view = fragment.getView();
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
