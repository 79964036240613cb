/*
 * Vehicle model that holds no data: the JSON constructor reads nothing, and getJSONObject returns
 * an empty object.
 */
package LanlaVio;

import org.json.JSONObject;

public class CFVehicle {
	
	public CFVehicle() {
	}
	
	public CFVehicle (JSONObject jsonObject) {
	}
	
	@Override
	public CFVehicle clone () {
		return new CFVehicle();
	}
	
	public JSONObject getJSONObject () {
		return new JSONObject();
	}
	
}
