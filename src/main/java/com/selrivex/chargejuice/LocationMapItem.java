/*
 * Wraps either a CFLocation or an LPPlaceDetails so both can go into the map clustering library as
 * one item type. Each constructor sets only its own field and leaves the other null.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFLocation;

import LPGoogleFunctions.LPPlaceDetails;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class LocationMapItem implements ClusterItem {

    private CFLocation locationObject = null;
    private LPPlaceDetails placeDetailsObject = null;

    public LocationMapItem(CFLocation location)
    {
        locationObject = location;
    }

    public LocationMapItem(LPPlaceDetails placeDetails)
    {
        placeDetailsObject = placeDetails;
    }

    @Override
    public LatLng getPosition() {

        // Uses the location's coordinate first, then the place details' geometry, and returns null
        // when neither is set.
        return locationObject!=null?
                new LatLng(locationObject.coordinate.latitude, locationObject.coordinate.longitude):
                placeDetailsObject!=null?
                new LatLng(placeDetailsObject.geometry.location.latitude, placeDetailsObject.geometry.location.longitude):
                null;

    }

    public CFLocation getLocationObject()
    {
        return locationObject;
    }

    public LPPlaceDetails getPlaceDetailsObject() { return placeDetailsObject; }

}
