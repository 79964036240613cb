/*
 * Turns one charging-location JSON object into public fields, copies itself field by field, and
 * writes itself back to JSON under the same keys. The constructor reads each key only when it is
 * present and non-null, and builds CFCoordinate, CFEquipment and CFStatus children from the nested
 * data. For the cpo, manufacturer and maintainer ids it keeps the raw id and asks the shared
 * manager's chargeFunctions for a CFPartner through a listener. getJSONObject writes the keys the
 * constructor reads, but not distance, statusString or the fetched partner objects.
 */
package LanlaVio;

import com.selrivex.chargejuice.LPSharedManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFLocation {
	
	public String address = null;
	public String ID = null;
	public String title = null;
	public String description = null;
	public CFCoordinate coordinate = null;
	public ArrayList<CFEquipment> equipment = null;
	public ArrayList<String> images = null;
	public CFStatus status = null;
	public boolean tesla = false;
	public float distance = 0;
	public String isCpo = null;
	public String isManufacturer = null;
	public String isMaintainer = null;
	public CFPartner cpo = null;
	public CFPartner manufacturer = null;
	public CFPartner maintainer = null;
	public float power = 0;
	public String statusString = null;
	public String trustLabel = null;
	/**
	 * Starts at trustNotVerified (10) and keeps that value unless a trust object with a non-null
	 * value is read.
	 */
	public int trustValue = trustNotVerified;
	public String trustColor = null;
	public final static int trustNotVerified = 10;
	public final static int trustVerified = 20;

	// Builds the location model class from its JSON data.
	public CFLocation(JSONObject inputJSON) {
		// A JSONException, such as a key holding the wrong type, ends parsing at that point;
		// fields after it keep their defaults and the object is still built.
		try {
			if (inputJSON.has("address") && !inputJSON.isNull("address"))
				address = inputJSON.getString("address");
			if (inputJSON.has("id") && !inputJSON.isNull("id"))
				ID = inputJSON.getString("id");
			if (inputJSON.has("title") && !inputJSON.isNull("title"))
				title = inputJSON.getString("title");
			if (inputJSON.has("description") && !inputJSON.isNull("description"))
				description = inputJSON.getString("description");
			if (inputJSON.has("tesla") && !inputJSON.isNull("tesla"))
				tesla = inputJSON.getBoolean("tesla");
			if (inputJSON.has("max_power") && !inputJSON.isNull("max_power"))
				power = (float) inputJSON.getDouble("max_power");
			
			if (inputJSON.has("location") && !inputJSON.isNull("location")) {
				JSONObject location = inputJSON.getJSONObject("location");
				
				// Both lat and lng must be present and non-null, otherwise coordinate stays null.
				if (location.has("lat") && !location.isNull("lat") &&
						location.has("lng") && !location.isNull("lng"))
					coordinate = new CFCoordinate(
							location.getDouble("lat"),
							location.getDouble("lng"));
			}
			
			// Each array element must be an object; the list is created before the loop, so an
			// empty array gives an empty list, while a missing key leaves the list null.
			if (inputJSON.has("equipment") && !inputJSON.isNull("equipment")) {
				equipment = new ArrayList<CFEquipment>();
				for (int i = 0; i < inputJSON.getJSONArray("equipment").length(); i++) {
					CFEquipment object = new CFEquipment(inputJSON.getJSONArray("equipment").getJSONObject(i));
					equipment.add(object);
				}
			}
			
			// A status object without a value gets CFStatus.statusUnknown, so status is non-null
			// whenever the key is present; a missing or null status key leaves it null.
			if (inputJSON.has("status") && !inputJSON.isNull("status")) {
				JSONObject statusObject = inputJSON.getJSONObject("status");
				if (statusObject.has("label") && !statusObject.isNull("label"))  
					statusString = statusObject.getString("label");  
				if (statusObject.has("value") && !statusObject.isNull("value")) { 
					status = new CFStatus(statusObject.getInt("value"));
				} else  
					status = new CFStatus(CFStatus.statusUnknown);
			}
			
			if (inputJSON.has("trust") && !inputJSON.isNull("trust")) {
				JSONObject trust = inputJSON.getJSONObject("trust");
				if (trust.has("label") && !trust.isNull("label"))
					trustLabel = trust.getString("label");
				if (trust.has("value") && !trust.isNull("value"))
					trustValue = trust.getInt("value");
				if (trust.has("color") && !trust.isNull("color"))
					trustColor = trust.getString("color");
			}
			
			if (inputJSON.has("images") && !inputJSON.isNull("images")) {
				images = new ArrayList<String>();
				JSONArray imagesArray = inputJSON.getJSONArray("images");
				for (int i = 0; i < imagesArray.length(); i++) {
					images.add(imagesArray.getString(i));
				}
			}
			
			if (inputJSON.has("cpo") && !inputJSON.isNull("cpo")) {
				isCpo = inputJSON.getString("cpo");
				// The id string is kept in isCpo at once; cpo itself is set only when the
				// listener's successful callback runs, and failure leaves it null.
				LPSharedManager.sharedManager().chargeFunctions.getPartnerInfo(inputJSON.getString("cpo"), new LanlaVio_2.CFPartnerListener() {
					@Override
					public void successful(CFPartner cfPartner) {
						cpo = cfPartner;
					}
					@Override
					public void failure(Throwable throwable) {}
				});
			}
			
			if (inputJSON.has("manufacturer") && !inputJSON.isNull("manufacturer")) {
				isManufacturer = inputJSON.getString("manufacturer");
				LPSharedManager.sharedManager().chargeFunctions.getPartnerInfo(inputJSON.getString("manufacturer"), new LanlaVio_2.CFPartnerListener() {
					@Override
					public void successful(CFPartner cfPartner) {
						manufacturer = cfPartner;
					}
					@Override
					public void failure(Throwable throwable) {}
				});
			}
			
			if (inputJSON.has("maintainer") && !inputJSON.isNull("maintainer")) {
				isMaintainer = inputJSON.getString("maintainer");
				LPSharedManager.sharedManager().chargeFunctions.getPartnerInfo(inputJSON.getString("maintainer"), new LanlaVio_2.CFPartnerListener() {
					@Override
					public void successful(CFPartner cfPartner) {
						maintainer = cfPartner;
					}
					@Override
					public void failure(Throwable throwable) {}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CFLocation() {}
	
	/**
	 * Copies every field, including distance, into a new instance; the lists, coordinate, status
	 * and partner objects are shared with the original rather than copied, so changing a list
	 * through either object affects both.
	 */
	@Override
	public CFLocation clone() {
		CFLocation object = new CFLocation();
		try {
			object.address = address;
			object.ID = ID;
			object.title = title;
			object.description = description;
			object.coordinate = coordinate;
			object.equipment = equipment;
			object.images = images;
			object.status = status;
			object.tesla = tesla;
			object.isCpo = isCpo;
			object.isMaintainer = isMaintainer;
			object.isManufacturer = isManufacturer;
			object.cpo = cpo;
			object.manufacturer = manufacturer;
			object.maintainer = maintainer;
			object.trustLabel = trustLabel;
			object.trustValue = trustValue;
			object.trustColor = trustColor;
			object.power = power;
			object.statusString = statusString;
			object.distance = distance;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	// Return location model class JSONObject data.
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("address", address);
			object.put("id", ID);
			object.put("title", title);
			object.put("description", description);
			// This plain put is replaced below by the nested status object when status is
			// non-null; when status is null, putting null leaves the key out.
			object.put("status", status);
			object.put("tesla", tesla);
			object.put("cpo", isCpo);
			object.put("manufacturer", isManufacturer);
			object.put("maintainer", isMaintainer);
			object.put("max_power", power);
			
			// Coordinate is written back in the same location/lat/lng shape the constructor
			// parses.
			if (coordinate != null) {
				JSONObject coordinates = new JSONObject();
				coordinates.put("lat", coordinate.latitude);
				coordinates.put("lng", coordinate.longitude);
				object.put("location", coordinates);
			}
			
			if (status != null) {
				// Unwraps the "status" object nested in CFStatus's own JSON and stores it under
				// this location's "status" key.
				JSONObject locationStatus = status.getJSONObject().getJSONObject("status");
				object.put("status", locationStatus);
			}
			
			if (equipment != null) {
				JSONArray equipmentArray = new JSONArray();
				for (int i = 0; i < equipment.size(); i++) {
					JSONObject instanceEquipment = equipment.get(i).getJSONObject();
					equipmentArray.put(instanceEquipment);
				}
				object.put("equipment", equipmentArray);
			}
			
			if (images != null) {
				JSONArray imagesArray = new JSONArray();
				for (int i = 0; i < images.size(); i++) {
					imagesArray.put(images.get(i));
				}
				object.put("images", imagesArray);
			}
			
			// Trust is written only when a label exists, so a value or color read without a label
			// is dropped on output.
			if (trustLabel != null) {
				JSONObject trustObject = new JSONObject();
				trustObject.put("label", trustLabel);
				trustObject.put("value", trustValue);
				trustObject.put("color", trustColor);
				object.put("trust", trustObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
}
