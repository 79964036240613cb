/*
 * Holds two permission flags, access_ams and login, read from JSON booleans, copied by clone and
 * written back under the same keys.
 */
package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

public class CFPrivilege {

	public boolean accessAms = false;
	public boolean login = false;
	
	public CFPrivilege(JSONObject inputJSON) {
		// A missing or null key leaves its flag false; a value that cannot be read as a boolean
		// throws JSONException, which stops reading.
		try {
			if (inputJSON.has("access_ams") && !inputJSON.isNull("access_ams"))
				accessAms = inputJSON.getBoolean("access_ams");
			if (inputJSON.has("login") && !inputJSON.isNull("login"))
				login = inputJSON.getBoolean("login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CFPrivilege() {}
	
	@Override
	public CFPrivilege clone() {
		CFPrivilege object = new CFPrivilege();
		try {
			object.accessAms = accessAms;
			object.login = login;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("access_ams", accessAms);
			object.put("login", login);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
