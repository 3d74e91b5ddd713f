// Stand-in for the Google Maps SDK's SquareCap (Google Play services).
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
