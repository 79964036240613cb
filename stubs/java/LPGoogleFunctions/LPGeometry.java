// Stand-in for the LPGoogleFunctions places client, written from the app's callers: a place's
// geometry, of which the app reads the location.
package LPGoogleFunctions;

public class LPGeometry {

    public LPLocation location;

    public LPGeometry(LPLocation location) {
        this.location = location;
    }
}
