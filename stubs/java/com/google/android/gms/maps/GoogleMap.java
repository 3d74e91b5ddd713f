// Stand-in for the Google Maps SDK's GoogleMap, which binds to Google Play services on a phone:
// keeps what the app hands it (markers, polylines, camera, listeners) so the app runs under
// Robolectric. The my-location layer passes on the device's LocationManager fixes. Tests read
// the map through getMarkers(), getPolylines() and getCameraPosition().
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final Runnable cameraIdle = () -> {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    };
    private final LocationListener myLocationListener = location -> {
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * A marker with no position is kept here; the Maps SDK throws for one.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera; when the (instant) animation ends the camera-idle listener runs once. */
    public void animateCamera(CameraUpdate update) {
        camera = update.move.from(camera);
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Nothing is drawn, so the type and style are accepted and change nothing. */
    public void setMapType(int type) {
    }

    /**
     * This returns nothing; the Maps SDK returns whether the style was parsed.
     */
    public void setMapStyle(MapStyleOptions style) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Needs a location permission, as on a phone (SecurityException otherwise). */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(myLocationListener);
        if (!enabled) return;
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) continue;
            manager.requestLocationUpdates(provider, 1000, 0, myLocationListener, Looper.getMainLooper());
            if (last == null) last = manager.getLastKnownLocation(provider);
        }
        if (last != null) {
            final Location known = last;
            handler.post(() -> myLocationListener.onLocationChanged(known));
        }
    }

    /** Called when the map's view goes away. */
    void release() {
        handler.removeCallbacksAndMessages(null);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
    }
}
