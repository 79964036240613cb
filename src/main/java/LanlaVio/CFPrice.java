package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a connector's price list; the price is kept as the text that is shown.
 */
public class CFPrice {

    public String title = null;
    public String price = null;

    // Builds the price model class from its JSON data.
    public CFPrice(JSONObject inputJSON) {
        try {
            if (inputJSON.has("title") && !inputJSON.isNull("title"))
                title = inputJSON.getString("title");

            if (inputJSON.has("price") && !inputJSON.isNull("price"))
                price = inputJSON.getString("price");
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // Return price model class JSONObject data.
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("price", price);
        } catch (Exception e) { e.printStackTrace(); }
        return object;
    }
}
