// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services / Firebase can't run here): receives the stand-in map.
package com.google.android.gms.maps;

/** Receives the map once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
