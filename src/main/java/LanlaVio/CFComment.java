/*
 * Holds one comment with its author, parsed from a JSON object and serialized back. The
 * constructor copies the plain fields, rewrites the "created" timestamp as local-time text, and
 * builds the nested user through CFUser. getJSONObject writes the stored values back under the
 * same keys, and clone shares the user instance with the original.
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
public class CFComment
{
	public String id = null;
	public String location = null;
	public String created = null;
	public String comment = null;
	public CFUser user = null;
	
	public CFComment()
	{
		
	}
	
	public CFComment(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("id") && dictionary.isNull("id") == false)
			{
				this.id = dictionary.getString("id");
			}
			
			if (dictionary.has("location") && dictionary.isNull("location") == false)
			{
				this.location = dictionary.getString("location");
			}
			
			// "T" becomes a space and "Z" is dropped, so "yyyy-M-d HH:mm:ss" can parse the text.
			// The device zone's offset at that time, daylight saving included, is then added. For
			// example, 10:00:00 in a zone at +1 hour is stored as 11:00:00.
			if (dictionary.has("created") && dictionary.isNull("created") == false)
			{
				// A ParseException is caught here, so a malformed timestamp leaves created null
				// while the comment and user keys are still read.
				try
				{
					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone(); /* your timezone */

					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-M-d HH:mm:ss");

					Date date = formatter.parse(dictionary.getString("created").replace("T", " ").replace("Z", ""));

					Date localDate = new Date (date.getTime() +  tz.getOffset(date.getTime()));

					// The text is formatted with the same pattern, so single-digit months and days
					// lose their leading zero.
					this.created = formatter.format(localDate);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			
			if (dictionary.has("comment") && dictionary.isNull("comment") == false)
			{
				this.comment = dictionary.getString("comment");
			}
			
			if (dictionary.has("user") && dictionary.isNull("user") == false)
			{
				this.user = new CFUser(dictionary.getJSONObject("user"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public CFComment clone()
	{
		CFComment object = new CFComment();
		
		try
		{
			object.id = this.id;
			object.location = this.location;
			object.created = this.created;
			object.comment = this.comment;
			object.user = this.user;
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
			object.put("id",this.id);
			
			object.put("location",this.location);
			
			// The stored text is already shifted and has no "T" or "Z", so it differs from the
			// string the constructor received.
			object.put("created",this.created);
			
			object.put("comment",this.comment);
			
			// A null user yields no "user" key, because put removes a key when given null.
			object.put("user",this.user != null ? this.user.getJSONObject() : null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
}
