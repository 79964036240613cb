package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wallet of the logged user. The amount arrives as an integer in units of 10^-8 and is kept
 * divided by 10^8, so 1250000000 becomes 12.5.
 */
public class CFWallet {

    public String id = null;
    public String label = null;
    public double amount = 0;
    public String currency = null;
    public boolean defolt = false;

    // Builds the wallet model class from its JSON data, as sent by the server or as written by
    // getJSONObject.
    public CFWallet(JSONObject inputJSON) {
        try {
            if (inputJSON.has("id") && !inputJSON.isNull("id"))
                id = inputJSON.getString("id");

            if (inputJSON.has("label") && !inputJSON.isNull("label"))
                label = inputJSON.getString("label");

            if (inputJSON.has("amount") && !inputJSON.isNull("amount"))
                amount = inputJSON.getLong("amount") / 100000000.0;

            if (inputJSON.has("currency") && !inputJSON.isNull("currency"))
                currency = inputJSON.getString("currency");

            if (inputJSON.has("default") && !inputJSON.isNull("default"))
                defolt = inputJSON.getBoolean("default");
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // Return wallet model class JSONObject data, with the amount back in the server's form.
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("label", label);
            object.put("amount", Math.round(amount * 100000000.0));
            object.put("currency", currency);
            object.put("default", defolt);
        } catch (Exception e) { e.printStackTrace(); }
        return object;
    }
}
