// Stand-in for the LPGoogleFunctions places client, written from the app's callers: one place
// (id, name, address, icon URL, location). The JSON constructor reads the form the places server
// answers, and getJSONObject writes the same form, so stored places read back equal.
package LPGoogleFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class LPPlaceDetails {

    public String ID;
    public String name;
    public String formattedAddress;
    public String icon;
    public LPGeometry geometry;

    public LPPlaceDetails(JSONObject jsonObject) {
        ID = string(jsonObject, "place_id");
        name = string(jsonObject, "name");
        formattedAddress = string(jsonObject, "formatted_address");
        icon = string(jsonObject, "icon");

        double lat = 0;
        double lng = 0;
        JSONObject geometryObject = jsonObject.optJSONObject("geometry");
        JSONObject locationObject = geometryObject != null ? geometryObject.optJSONObject("location") : null;
        if (locationObject != null) {
            lat = locationObject.optDouble("lat", 0);
            lng = locationObject.optDouble("lng", 0);
        }
        geometry = new LPGeometry(new LPLocation(lat, lng));
    }

    private static String string(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("place_id", ID);
            jsonObject.put("name", name);
            jsonObject.put("formatted_address", formattedAddress);
            jsonObject.put("icon", icon);

            JSONObject location = new JSONObject();
            location.put("lat", geometry.location.latitude);
            location.put("lng", geometry.location.longitude);
            JSONObject geometryObject = new JSONObject();
            geometryObject.put("location", location);
            jsonObject.put("geometry", geometryObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
