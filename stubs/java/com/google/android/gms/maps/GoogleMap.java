// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services / Firebase can't run here): keeps what the app gives it and draws no map.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles. It keeps markers, polylines, camera and map type, shows each marker as a
 * clickable icon in a row and shows a marker's info window inside its view.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Supplies the view of a marker's info window. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Called on a marker click; returning false also shows the marker's info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout view;
    private final LinearLayout markerRow;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private View shownInfoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        markerRow = new LinearLayout(view.getContext());
        view.addView(markerRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        icon.setContentDescription(options.getTitle());
        icon.setOnClickListener(v -> {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        });
        markerRow.addView(icon);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes markers, polylines and the shown info window. */
    public void clear() {
        markers.clear();
        polylines.clear();
        markerRow.removeAllViews();
        if (shownInfoWindow != null) {
            view.removeView(shownInfoWindow);
            shownInfoWindow = null;
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Stand-in hook behind Marker.showInfoWindow: shows the adapter's view (or title and snippet)
     * in place of the window shown before. Markers removed by clear() are ignored.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (shownInfoWindow != null) {
            view.removeView(shownInfoWindow);
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        view.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        shownInfoWindow = window;
    }
}
