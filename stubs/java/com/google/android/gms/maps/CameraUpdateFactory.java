// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services / Firebase can't run here): makes stand-in camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes camera updates. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
