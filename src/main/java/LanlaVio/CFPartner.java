/*
 * Holds a partner's contact details (title, phone, email, webpage and hours), read from JSON when
 * present and non-null, copied by clone, and written back under the same keys by getJSONObject.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import org.json.JSONException;
import org.json.JSONObject;

public class CFPartner {
	
	public String title = null;
	public String phone = null;
	public String email = null;
	public String webpage = null;
	public String hours = null;
	
	// Builds the partner model class from its JSON data.
	@SuppressLint("SimpleDateFormat")
	public CFPartner(JSONObject inputJSON) {
		// A JSONException stops reading at that key; earlier fields keep their values and later
		// ones stay null.
		try {
			if (inputJSON.has("title") && !inputJSON.isNull("title"))
				title = inputJSON.getString("title");
				
			if (inputJSON.has("phone") && !inputJSON.isNull("phone"))
				phone = inputJSON.getString("phone");
			
			if (inputJSON.has("email") && !inputJSON.isNull("email"))
				email = inputJSON.getString("email");
			
			if (inputJSON.has("webpage") && !inputJSON.isNull("webpage"))
				webpage = inputJSON.getString("webpage");
			
			if (inputJSON.has("hours") && !inputJSON.isNull("hours"))
				hours = inputJSON.getString("hours");
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	public CFPartner() {}
	
	@Override
	public CFPartner clone() {
		// All fields are immutable strings, so this field-by-field copy is independent of the
		// original.
		CFPartner object = new CFPartner();
		try {
			object.title = title;
			object.phone = phone;
			object.email = email;
			object.webpage = webpage;
			object.hours = hours;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	// Return partner model class JSONObject data.
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			// Null fields are left out of the output, since putting null removes the key.
			object.put("title", title);
			object.put("phone", phone);
			object.put("email", email);
			object.put("webpage", webpage);
			object.put("hours", hours);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
