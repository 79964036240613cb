// Stand-in for the Google Maps SDK, written from the app's callers: a fragment (inflated from a
// layout <fragment>) holding one StreetViewPanorama, shown as a centred text.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public final StreetViewPanorama getStreetViewPanorama() {
        return panorama;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(208, 216, 224));
        view.setTextColor(Color.DKGRAY);
        panorama.view = view;
        panorama.show();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        panorama.view = null;
    }
}
