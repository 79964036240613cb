package LanlaVio;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter group of the keytables: a title and, in the server's order, each shown option
 * title mapped to the value sent to the server. The power group holds "min" and "max".
 */
public class CFFilter {

    public String title = null;
    public LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

    // Builds the filter model class from its JSON data, as sent by the server or as written by
    // getJSONObject. Values are kept as their string form, so a number 135 becomes "135".
    public CFFilter(JSONObject inputJSON) {
        try {
            if (inputJSON.has("title") && !inputJSON.isNull("title"))
                title = inputJSON.getString("title");

            if (inputJSON.has("data") && !inputJSON.isNull("data")) {
                JSONObject dataJSON = inputJSON.getJSONObject("data");
                Iterator<String> itKey = dataJSON.keys();
                while (itKey.hasNext()) {
                    String key = itKey.next();
                    data.put(key, dataJSON.getString(key));
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // Return filter model class JSONObject data, keeping the order of data.
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);

            JSONObject dataJSON = new JSONObject();
            for (String key : data.keySet()) {
                dataJSON.put(key, data.get(key));
            }
            object.put("data", dataJSON);
        } catch (Exception e) { e.printStackTrace(); }
        return object;
    }
}
