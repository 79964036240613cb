// Stand-in for the LPGoogleFunctions places client, written from the app's callers: a
// northeast/southwest box (LPLocationsActivity.setCameraForRouteBounds reads the corners).
package LPGoogleFunctions;

public class LPBounds {

    public LPLocation northeast;
    public LPLocation southwest;

    public LPBounds(LPLocation northeast, LPLocation southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }
}
