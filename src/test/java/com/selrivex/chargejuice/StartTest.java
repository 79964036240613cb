/*
 * Two startup checks. The first is that after a device location fix the launcher map holds exactly
 * the seed stations inside its visible region, and that it passes each of them to the marker
 * clustering. The second is that a German-qualified configuration yields a German locale with the
 * country DE.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;

import host.Host;
import java.util.Scanner;
import java.util.Set;

import LanlaVio.CFLocation;

public class StartTest extends AppTestBase {
    @Test
    public void launcherMapHoldsTheStationsInView() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChargeJuiceApp);
        final LPLocationsActivity activity = startApp();
        // The map moves to the device only after this fix is delivered.
        Host.deliverFix(Host.DEVICE_LATITUDE, Host.DEVICE_LONGITUDE);
        waitFor("the stations around the device", new Callable<Boolean>() {
            public Boolean call() {
                // The station list is read only once the camera has zoomed in past 13 and the list
                // has narrowed below 14 entries.
                return activity.locationsMapView.getCameraPosition().zoom > 13 && activity.arrayLocationsMap.size() < 14;
            }
        });

        LatLngBounds visible = activity.locationsMapView.getProjection().getVisibleRegion().latLngBounds;
        Set<String> expected = new HashSet<>();
        InputStream in = getClass().getResourceAsStream("/standin/seed.json");
        // Scanner with the "\A" delimiter reads the whole stream as one token, which gives the
        // full JSON text.
        JSONArray seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("locations");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject station = seed.getJSONObject(i);
            // The expected set is built from the seed with the same visible bounds the map
            // reports.
            if (visible.contains(new LatLng(station.getDouble("lat"), station.getDouble("lng")))) {
                expected.add(station.getString("id"));
            }
        }
        Set<String> shown = new HashSet<>();
        for (CFLocation location : activity.arrayLocationsMap) {
            shown.add(location.ID);
        }
        // Stops the test from passing when both sets are empty.
        assertFalse(expected.isEmpty());
        assertEquals(expected, shown);

        ClusterManager<LocationMapItem> clusters = ReflectionHelpers.getField(activity, "clusterManager");
        // The clustering algorithm holds one item for each expected station, read by reflection.
        assertEquals(expected.size(), ((com.google.maps.android.clustering.algo.Algorithm<LocationMapItem>) ReflectionHelpers.getField(clusters, "mAlgorithm")).getItems().size());
        // At least one single marker or cluster marker was drawn.
        assertTrue(clusters.getMarkerCollection().getMarkers().size() + clusters.getClusterMarkerCollection().getMarkers().size() > 0);
    }

    @Test
    @Config(qualifiers = "de")
    public void aGermanDeviceGetsTheGermanLocale() {
        Locale locale = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale;
        assertEquals("de", locale.getLanguage());
        // The qualifier names only the language, yet the country must read DE as well.
        assertEquals("DE", locale.getCountry());
    }
}
