/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(this::ready);
    }

    /**
     * The callback runs on the main thread once the fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            getView().post(this::ready);
        }
    }

    private void ready() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
