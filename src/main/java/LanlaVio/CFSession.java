/*
 * Parses one charging session from JSON. Start and stop times are converted to device-local text,
 * the location id, title and cpo are lifted out of a nested location object, and the numeric and
 * status fields are copied as read. getJSONObject writes the same keys back and nests title, id
 * and cpo again under location.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CFSession {

	/**
	 * Known status strings; status holds whatever string the server sends, and nothing here checks
	 * it against these values.
	 */
	public static final String statusActive = "ACTIVE";
	public static final String statusCompleted = "COMPLETED";
	public static final String statusPending = "PENDING";
	public static final String statusInvalid = "INVALID";
	
	public String id = null;
	public String startDatetime = null;
	public String stopDatetime = null;
	public String locationId = null;
	public String title = null;
	public String cpo = null;
	public String equipmentId = null;
	public int connectorId = 0;
	/**
	 * kwh and totalCost are ints read with getInt, so a fractional JSON number is cut to its
	 * integer part; for example, 12.7 becomes 12.
	 */
	public int kwh = 0;
	public int totalCost = 0;
	public String currency = null;
	public String status = null;
	
	@SuppressLint("SimpleDateFormat")
	public CFSession(JSONObject inputJSON) {
		// A JSONException from a badly typed value stops parsing; fields read earlier keep their
		// values, and later ones keep their defaults of null or 0.
		try {
			if (inputJSON.has("id") && !inputJSON.isNull("id"))
				id = inputJSON.getString("id");
			if (inputJSON.has("start_datetime") && !inputJSON.isNull("start_datetime")) {
				try {
					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
					Date date = formatter.parse(inputJSON.getString("start_datetime").replace("T", " ").replace("Z", ""));
					// The wall-clock time is shifted by the device zone's offset at that time,
					// daylight saving included: 10:00:00 at one hour becomes 11:00:00. Month and
					// day come out without leading zeros.
					Date localDate = new Date(date.getTime() + tz.getOffset(date.getTime()));
					startDatetime = formatter.format(localDate);
				} catch (ParseException e) { e.printStackTrace(); }
			}
			// Same conversion as start_datetime; a ParseException here leaves only stopDatetime
			// null, since each time has its own try.
			if (inputJSON.has("stop_datetime") && !inputJSON.isNull("stop_datetime")) {
				try {
					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
					Date date = formatter.parse(inputJSON.getString("stop_datetime").replace("T", " ").replace("Z", ""));
					Date localDate = new Date(date.getTime() + tz.getOffset(date.getTime()));
					stopDatetime = formatter.format(localDate);
				} catch (ParseException e) { e.printStackTrace(); }
			}
			// title and cpo come from inside location, not from the top level of the session JSON.
			if (inputJSON.has("location") && !inputJSON.isNull("location")) {
				JSONObject location = inputJSON.getJSONObject("location");
				if (location.has("id") && !location.isNull("id"))
					locationId = location.getString("id");
				if (location.has("title") && !location.isNull("title"))
					title = location.getString("title");
				if (location.has("cpo") && !location.isNull("cpo"))
					cpo = location.getString("cpo");
			}
			if (inputJSON.has("equipment_id") && !inputJSON.isNull("equipment_id"))
				equipmentId = inputJSON.getString("equipment_id");
			if (inputJSON.has("connector_id") && !inputJSON.isNull("connector_id"))
				connectorId = inputJSON.getInt("connector_id");
			if (inputJSON.has("kwh") && !inputJSON.isNull("kwh"))
				kwh = inputJSON.getInt("kwh");
			if (inputJSON.has("total_cost") && !inputJSON.isNull("total_cost"))
				totalCost = inputJSON.getInt("total_cost");
			if (inputJSON.has("currency") && !inputJSON.isNull("currency"))
				currency = inputJSON.getString("currency");
			if (inputJSON.has("status") && !inputJSON.isNull("status"))
				status = inputJSON.getString("status");
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	public CFSession() {}
	
	@Override
	public CFSession clone() {
		// All fields are strings or ints, so the copy is independent of the original.
		CFSession object = new CFSession();
		try {
			object.id = id;
			object.startDatetime = startDatetime;
			object.stopDatetime = stopDatetime;
			object.title = title;
			object.locationId = locationId;
			object.cpo = cpo;
			object.equipmentId = equipmentId;
			object.connectorId = connectorId;
			object.kwh = kwh;
			object.totalCost = totalCost;
			object.currency = currency;
			object.status = status;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	// Return session model class JSONObject data.
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("start_datetime", startDatetime);
			object.put("stop_datetime", stopDatetime);
			// location is always written, even as an empty object when title, id and cpo are all
			// null, because putting null leaves those keys out.
			JSONObject location = new JSONObject();
			location.put("title", title);
			location.put("id", locationId);
			location.put("cpo", cpo);
			object.put("location", location);
			object.put("equipment_id", equipmentId);
			// connector_id, kwh and total_cost are always written, as 0 when they were never read.
			object.put("connector_id", connectorId);
			object.put("kwh", kwh);
			object.put("total_cost", totalCost);
			object.put("currency", currency);
			object.put("status", status);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
