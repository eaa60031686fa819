// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services / Firebase can't run here): a marker kept by the stand-in map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a map; made by GoogleMap.addMarker. */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Shows this marker's info window inside the map's view. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
