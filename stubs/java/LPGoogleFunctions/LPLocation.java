// Stand-in for the LPGoogleFunctions places client, written from the app's callers: a latitude and
// longitude pair (LPPlaceDetails.geometry.location, LPBounds corners).
package LPGoogleFunctions;

public class LPLocation {

    public double latitude;
    public double longitude;

    public LPLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
