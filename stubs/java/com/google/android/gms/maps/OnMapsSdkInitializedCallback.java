// Stand-in for the Google Maps SDK's OnMapsSdkInitializedCallback (Google Play services).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
