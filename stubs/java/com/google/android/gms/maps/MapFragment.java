// Stand-in for the Google Maps SDK, written from the app's callers: a fragment (inflated from a
// layout <fragment>) holding one GoogleMap, shown through a MapCanvasView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    /**
     * The map, or null while the fragment is not attached to an activity.
     */
    public final GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapCanvasView(getActivity(), getMap());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.view = null;
        }
    }
}
