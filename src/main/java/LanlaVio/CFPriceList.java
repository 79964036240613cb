/*
 * Wraps a tariff: an id, a currency and a list of CFPrice entries, all read from and written to an
 * outer "data" object. The constructor only looks inside "data", so JSON without it gives an
 * instance whose fields are all null.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFPriceList {

	public String tariffId = null;
	public String currency = null;
	public ArrayList<CFPrice> priceList = null;
	
	@SuppressLint("SimpleDateFormat")
	public CFPriceList(JSONObject inputJSON) {
		try {
			if (inputJSON.has("data") && !inputJSON.isNull("data")) {
				JSONObject data = inputJSON.getJSONObject("data");
				if (data.has("tariff_id") && !data.isNull("tariff_id"))
					tariffId = data.getString("tariff_id");
				if (data.has("currency") && !data.isNull("currency"))
					currency = data.getString("currency");
				if (data.has("pricelist") && !data.isNull("pricelist")) {
					// An empty pricelist array gives an empty list; a missing one leaves priceList
					// null, and the key is then left out of the output.
					priceList = new ArrayList<CFPrice>();
					for (int i = 0; i < data.getJSONArray("pricelist").length(); i++) {
						CFPrice object = new CFPrice(data.getJSONArray("pricelist").getJSONObject(i));
						priceList.add(object);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CFPriceList() {}
	
	@Override
	public CFPriceList clone() {
		CFPriceList object = new CFPriceList();
		try {
			object.tariffId = tariffId;
			object.currency = currency;
			// The price list is shared with the original, not copied.
			object.priceList = priceList;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("tariff_id", tariffId);
			object.put("currency", currency);
			
			if (priceList != null) {
				// This local array shadows the field, so the field is reached through
				// this.priceList in the loop.
				JSONArray priceList = new JSONArray();
				for (int i = 0; i < this.priceList.size(); i++) {
					JSONObject priceObject = this.priceList.get(i).getJSONObject();
					priceList.put(priceObject);
				}
				object.put("pricelist", priceList);
			}
			// Wrapped in "data", as the constructor reads it.
			object = new JSONObject().put("data", object);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
