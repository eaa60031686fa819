// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services / Firebase can't run here): a line's points and style, kept not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Points and style of a polyline, chained. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color;
    private float width;
    private float zIndex;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng point : latLngs) {
            points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int argb) {
        color = argb;
        return this;
    }

    public PolylineOptions width(float pixels) {
        width = pixels;
        return this;
    }

    public PolylineOptions zIndex(float index) {
        zIndex = index;
        return this;
    }
}
