// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services / Firebase can't run here): a FrameLayout holding the stand-in map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Map fragment whose view is a plain FrameLayout that the map puts its markers in. */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        map = new GoogleMap(frame);
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
        return frame;
    }

    /** Hands the map to the callback later on the main looper, once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
