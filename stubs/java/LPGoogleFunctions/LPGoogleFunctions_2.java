// Stand-in for the LPGoogleFunctions places client, written from the app's callers: the places
// autocomplete with details. It asks the places server named by the system property
// "lpgooglefunctions.url" for GET place/autocompletewithdetails/json?input=..&language=.. and
// hands the listener the places (status OK) or the status the server gave.
package LPGoogleFunctions;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class LPGoogleFunctions_2 {

    public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/";

    public enum LPGoogleStatus {
        LPGoogleStatusOK("OK"),
        LPGoogleStatusZeroResults("ZERO_RESULTS"),
        LPGoogleStatusOverQueryLimit("OVER_QUERY_LIMIT"),
        LPGoogleStatusRequestDenied("REQUEST_DENIED"),
        LPGoogleStatusInvalidRequest("INVALID_REQUEST"),
        LPGoogleStatusNotFound("NOT_FOUND"),
        LPGoogleStatusUnknownError("UNKNOWN_ERROR");

        private final String value;

        LPGoogleStatus(String value) {
            this.value = value;
        }

        public static LPGoogleStatus fromString(String value) {
            for (LPGoogleStatus status : values()) {
                if (status.value.equals(value)) return status;
            }
            return LPGoogleStatusUnknownError;
        }
    }

    public interface PlacesAutocompleteWithDetailsListener {
        void willLoadPlacesAutocompleteWithDetails();

        void didLoadPlacesAutocompleteWithDetails(ArrayList<LPPlaceDetails> placesWithDetails);

        void errorLoadingPlacesAutocompleteWithDetails(LPGoogleStatus googleStatus);
    }

    public boolean sensor = false;
    public String languageCode = "en";

    private final AsyncHttpClient client = new AsyncHttpClient();

    public LPGoogleFunctions_2() {
        client.setURLEncodingEnabled(false);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches places matching input. The server matches on the text alone, so offset, radius,
     * location, placeType and countryRestriction are not sent. Callbacks arrive on the calling
     * thread's looper.
     */
    public void loadPlacesAutocompleteWithDetailsForInput(String input, int offset, int radius, LPLocation location,
            LPPrediction.LPGooglePlaceType placeType, String countryRestriction, final PlacesAutocompleteWithDetailsListener listener) {
        listener.willLoadPlacesAutocompleteWithDetails();

        // The query is encoded here (spaces as %20) and the client's own URL encoding is off,
        // so any text reaches the server as typed.
        String url = System.getProperty("lpgooglefunctions.url", DEFAULT_URL) + "place/autocompletewithdetails/json?input="
                + encode(input) + "&language=" + encode(languageCode != null ? languageCode : "");

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                LPGoogleStatus status;
                ArrayList<LPPlaceDetails> places = new ArrayList<LPPlaceDetails>();
                try {
                    JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                    status = LPGoogleStatus.fromString(json.optString("status"));
                    JSONArray results = json.optJSONArray("results");
                    for (int i = 0; results != null && i < results.length(); i++) {
                        places.add(new LPPlaceDetails(results.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    status = LPGoogleStatus.LPGoogleStatusUnknownError;
                }

                if (status == LPGoogleStatus.LPGoogleStatusOK) {
                    listener.didLoadPlacesAutocompleteWithDetails(places);
                } else {
                    listener.errorLoadingPlacesAutocompleteWithDetails(status);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                listener.errorLoadingPlacesAutocompleteWithDetails(LPGoogleStatus.LPGoogleStatusUnknownError);
            }
        });
    }
}
