/*
 * Represents one stored payment method. The processor name is given by the caller, while the
 * token, card type, default flag and a string map of meta entries come from JSON. getJSONObject
 * writes all of them back, including processor, which the constructor takes as an argument and not
 * from the JSON.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CFPaymentMethod {

	public String processor = null;
	public String token = null;
	public String cardType = null;
	public boolean defolt = false;
	public HashMap<String, String> meta = new HashMap<String, String>();
	
	public CFPaymentMethod(JSONObject inputJSON, String processor) {
		try {
			this.processor = processor;
			if (inputJSON.has("token") && !inputJSON.isNull("token"))
				token = inputJSON.getString("token");
			if (inputJSON.has("card_type") && !inputJSON.isNull("card_type"))
				cardType = inputJSON.getString("card_type");
			if (inputJSON.has("default") && !inputJSON.isNull("default"))
				defolt = inputJSON.getBoolean("default");
			if (inputJSON.has("meta") && !inputJSON.isNull("meta")) {
				JSONObject metaList = inputJSON.getJSONObject("meta");
				Iterator<String> itKey = metaList.keys();
				while (itKey.hasNext()) {
					String key = itKey.next();
					// Each meta value is stored as its string form, so a number 5 becomes "5" and
					// a nested object becomes its JSON text; output then writes these as strings.
					String value = metaList.get(key) + "";
					meta.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CFPaymentMethod() {}
	
	@Override
	public CFPaymentMethod clone() {
		CFPaymentMethod object = new CFPaymentMethod();
		try {
			object.processor = processor;
			object.token = token;
			object.cardType = cardType;
			object.defolt = defolt;
			// The meta map is shared with the original, so a put on either object shows in both.
			object.meta = meta;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("processor", processor);
			object.put("token", token);
			object.put("card_type", cardType);
			object.put("default", defolt);
			
			JSONObject metaJSON = new JSONObject();
			Iterator<String> keySetIterator = meta.keySet().iterator();
			while (keySetIterator.hasNext()) {
				String key = keySetIterator.next();
				metaJSON.put(key, meta.get(key));
			}
			object.put("meta", metaJSON);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
