/*
 * Holds an invite record: a timestamp turned into local-time text, a token, a nested CFUser and an
 * integer status. It is parsed from JSON and written back under the same keys. clone shares the
 * user instance with the original.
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

@SuppressLint("SimpleDateFormat")
public class CFInvite
{
	public String ts = null;
	public String token = null;
	public CFUser user = null;
	/**
	 * Has no initializer, so it is 0 when the key is absent or null.
	 */
	public int status;
	
	public CFInvite()
	{
		
	}
	
	public CFInvite(JSONObject dictionary)
	{
		try
		{
			// "T" becomes a space and "Z" is dropped before parsing. The zone's offset at that time,
			// daylight saving included, is then added, so 08:30:00 at +2 hours is stored as 10:30:00.
			if (dictionary.has("ts") && dictionary.isNull("ts") == false)
			{
				// A malformed timestamp is caught here, leaving ts null while token, user and
				// status are still read.
				try
				{
					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone(); /* your timezone */

					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-M-d HH:mm:ss");

					Date date = formatter.parse(dictionary.getString("ts").replace("T", " ").replace("Z", ""));

					Date localDate = new Date (date.getTime() +  tz.getOffset(date.getTime()));

					this.ts = formatter.format(localDate);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			
			if (dictionary.has("token") && dictionary.isNull("token") == false)
			{
				this.token = dictionary.getString("token");
			}
			
			if (dictionary.has("user") && dictionary.isNull("user") == false)
			{
				this.user = new CFUser(dictionary.getJSONObject("user"));
			}
			
			if (dictionary.has("status") && dictionary.isNull("status") == false)
			{
				this.status = dictionary.getInt("status");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public CFInvite clone()
	{
		CFInvite object = new CFInvite();
		
		try
		{
			object.ts = this.ts;
			object.token = this.token;
			object.user = this.user;
			object.status = this.status;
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
			// ts holds the shifted text without "T" or "Z", so this is not the string the
			// constructor parsed.
			object.put("ts",this.ts);
			
			object.put("token",this.token);
			
			// A null user produces no "user" key, since put removes a key for null values.
			object.put("user",this.user != null ? this.user.getJSONObject() : null);
			
			object.put("status",this.status);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
}
