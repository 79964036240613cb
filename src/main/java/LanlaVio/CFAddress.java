/*
 * Holds one postal address with an optional point, read from a flat JSON object and written back
 * in the same flat shape. The JSON constructor fills fields one at a time, clone copies them, and
 * getJSONObject emits them under the keys the constructor reads.
 */
package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

public class CFAddress
{
	public String address = null;
	public String country = null;
	public String city = null;
	public int zip = 0;
	public CFCoordinate coordinate = null;
	
	public CFAddress()
	{
		
	}
	
	/**
	 * Each key is read only when it is present and non-null, so absent keys keep the defaults
	 * above. A JSONException stops the remaining keys but keeps the ones already set.
	 */
	public CFAddress(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("address") && dictionary.isNull("address") == false)
			{
				this.address = dictionary.getString("address");
			}
			
			if (dictionary.has("country") && dictionary.isNull("country") == false)
			{
				this.country = dictionary.getString("country");
			}
			
			if (dictionary.has("city") && dictionary.isNull("city") == false)
			{
				this.city = dictionary.getString("city");
			}
			
			if (dictionary.has("zip") && dictionary.isNull("zip") == false)
			{
				this.zip = dictionary.getInt("zip");
			}
			
			// The point needs both "lat" and "lon" here, flat on this object, while CFCoordinate's
			// own parser reads "lat" and "lng".
			if (dictionary.has("lat") && dictionary.isNull("lat") == false && dictionary.has("lon") && dictionary.isNull("lon") == false)
			{
				this.coordinate = new CFCoordinate(dictionary.getDouble("lat"), dictionary.getDouble("lon"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shallow copy: the clone shares the same CFCoordinate instance as the original.
	 */
	public CFAddress clone()
	{
		CFAddress object = new CFAddress();
		
		try
		{
			object.address = this.address;
			object.country = this.country;
			object.city = this.city;
			object.zip = this.zip;
			object.coordinate = this.coordinate;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}

	public JSONObject getJSONObject()
	{
		JSONObject object = new JSONObject();
		
		try
		{
			object.put("address",this.address);
			
			object.put("country",this.country);
			
			object.put("city",this.city);
			
			object.put("zip",this.zip);
			
			// With a null coordinate this line throws and the catch swallows it, so the result has
			// no "lat" or "lon" keys.
			object.put("lat",this.coordinate.latitude);
			
			object.put("lon",this.coordinate.longitude);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
}
