// Stand-in for the LPGoogleFunctions places client, written from the app's callers: holds the
// place type the app asks the autocomplete for.
package LPGoogleFunctions;

public class LPPrediction {

    public enum LPGooglePlaceType {
        LPGooglePlaceTypeGeocode
    }
}
