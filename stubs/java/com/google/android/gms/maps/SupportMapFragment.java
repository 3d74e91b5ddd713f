// Stand-in for the Google Maps SDK's SupportMapFragment, which shows a map drawn by Google Play
// services on a phone: a plain fragment with an empty view whose getMapAsync callbacks get a
// stand-in GoogleMap, posted to the main looper once the view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view.getContext());
        handler.post(this::deliver);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        if (map != null) map.release();
        map = null;
        super.onDestroyView();
    }

    /** Each callback runs once on the main thread; callbacks made while there is no view wait for one. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here; the Maps SDK throws when this is called off it.
        pending.add(callback);
        if (map != null) handler.post(this::deliver);
    }

    private void deliver() {
        while (map != null && !pending.isEmpty()) {
            pending.remove(0).onMapReady(map);
        }
    }
}
