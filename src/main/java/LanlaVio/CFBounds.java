/*
 * Stores a rectangle as two corner points, each parsed from and written to a nested object through
 * CFCoordinate, so the corners use CFCoordinate's "lat" and "lng" keys.
 */
package LanlaVio;

import org.json.JSONException;
import org.json.JSONObject;

public class CFBounds
{
	
	public CFCoordinate northwest = null;
	public CFCoordinate southeast = null;
	
	public CFBounds()
	{
		
	}
	
	public CFBounds(CFCoordinate northwest, CFCoordinate southeast)
	{
		this.northwest = northwest;
		this.southeast = southeast;
	}
	
	/**
	 * A missing or null corner stays null. If a JSONException stops parsing at "northwest",
	 * "southeast" is never read.
	 */
	public CFBounds(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("northwest") && dictionary.isNull("northwest") == false)
			{
				this.northwest = new CFCoordinate(dictionary.getJSONObject("northwest"));
			}
			
			if (dictionary.has("southeast") && dictionary.isNull("southeast") == false)
			{
				this.southeast = new CFCoordinate(dictionary.getJSONObject("southeast"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shallow copy: both corner instances are shared with the original.
	 */
	public CFBounds clone()
	{
		CFBounds object = new CFBounds();
		
		try
		{
			object.northwest = this.northwest;
			object.southeast = this.southeast;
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
			// Null corners are skipped, so bounds built from a partial object are written back in
			// the same partial shape.
			if (northwest != null)
			{
				object.put("northwest",this.northwest.getJSONObject());
			}
			
			if (southeast != null)
			{
				object.put("southeast",this.southeast.getJSONObject());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
}
