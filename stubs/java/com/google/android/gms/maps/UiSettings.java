// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services / Firebase can't run here): the map draws no controls, so the settings are ignored.
package com.google.android.gms.maps;

/** Map control switches; the stand-in map has no controls to switch. */
public class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
