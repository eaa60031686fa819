// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services / Firebase can't run here): a new camera target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change: a target (null keeps the current one) and a zoom (NaN keeps it). */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
