/*
 * Holds a latitude and longitude pair, both defaulting to 0.0, and converts it to and from a JSON
 * object keyed "lat" and "lng".
 */
package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCoordinate
{
	
	public double latitude = 0.0;
	public double longitude = 0.0;
	
	public CFCoordinate()
	{
		
	}
	
	public CFCoordinate(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * A missing key leaves its value at 0.0, which can't be told apart from a real zero
	 * coordinate.
	 */
	public CFCoordinate(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("lat") && dictionary.isNull("lat") == false)
			{
				this.latitude = dictionary.getDouble("lat");
			}
			
			if (dictionary.has("lng") && dictionary.isNull("lng") == false)
			{
				this.longitude = dictionary.getDouble("lng");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public CFCoordinate clone()
	{
		CFCoordinate object = new CFCoordinate();
		
		try
		{
			object.latitude = this.latitude;
			object.longitude = this.longitude;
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
			// put rejects NaN and infinite doubles with a JSONException, and the catch then
			// returns whatever keys were already added.
			object.put("lat",this.latitude);
			
			object.put("lng",this.longitude);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
}
