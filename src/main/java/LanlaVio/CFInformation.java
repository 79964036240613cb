package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A terms or information page: its title and the url shown in a WebView.
 */
public class CFInformation {

    public String title = null;
    public String url = null;

    // Builds the information model class from its JSON data.
    public CFInformation(JSONObject inputJSON) {
        try {
            if (inputJSON.has("title") && !inputJSON.isNull("title"))
                title = inputJSON.getString("title");

            if (inputJSON.has("url") && !inputJSON.isNull("url"))
                url = inputJSON.getString("url");
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
