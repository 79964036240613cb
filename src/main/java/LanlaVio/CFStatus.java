/*
 * Represents a charge-point status in three forms: integer codes from the server, label strings,
 * and CFStatusEnum, which is what instances hold. The constructors map codes or labels to the
 * enum, and getStatusValueFromStatus and getStatusLabelFromStatus map it back, which getJSONObject
 * uses to emit a nested label/value object. normalizeStatus folds many statuses into one summary,
 * and colorForStatus turns a status into a display colour.
 */
package LanlaVio;

import android.annotation.SuppressLint;
import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") 
public class CFStatus
{
	public CFStatusEnum status;										// The status value
	public long statusTime;											// The time of the status
	/**
	 * Set only by the label constructor, and only when the label is recognised; otherwise 0.
	 */
	public int statusCount;											// The count of status
	
	/**
	 * Server codes matched by the int constructor; -1 has no case of its own and reaches the
	 * default branch, which also yields unknown.
	 */
	public static final int statusUnknown = -1;
	public static final int statusAvailable = 0;
	public static final int statusOccupied = 1000;
	public static final int statusReserved = 2000;
	public static final int statusUnavailable = -2000;
	public static final int statusFaulted = -1000;
	
	/**
	 * Compared ignoring case by the label constructor and returned unchanged by
	 * getStatusLabelFromStatus.
	 */
	public static final String statusUnknownString = "Unknown";
	public static final String statusAvailableString = "Available";
	public static final String statusOccupiedString = "Occupied";
	public static final String statusReservedString = "Reserved";
	public static final String statusUnavailableString = "Unavailable";
	public static final String statusFaultedString = "Faulted";
	
	public enum CFStatusEnum
	{
		CFStatusUnknown,
		CFStatusAvailable,
		CFStatusOccupied,
		CFStatusReserved,
		CFStatusUnavailable,
		CFStatusFaulted
	};
	
	public CFStatus ()
	{
		this.status = CFStatusEnum.CFStatusUnknown;
		this.statusTime = 0;
		this.statusCount = 0;
	}
	
	/**
	 * Maps a server code to the enum, e.g. -1000 gives faulted; any unlisted code, such as 5,
	 * gives unknown. statusTime and statusCount keep Java's default 0.
	 */
	public CFStatus (int statusValue)
	{
		switch (statusValue)
		{
			case CFStatus.statusAvailable:
				this.status = CFStatusEnum.CFStatusAvailable;
				break;
			case CFStatus.statusOccupied:
				this.status = CFStatusEnum.CFStatusOccupied;
				break;
			case CFStatus.statusReserved:
				this.status = CFStatusEnum.CFStatusReserved;
				break;
			case CFStatus.statusUnavailable:
				this.status = CFStatusEnum.CFStatusUnavailable;
				break;
			case CFStatus.statusFaulted:
				this.status = CFStatusEnum.CFStatusFaulted;
				break;
			default:
				this.status = CFStatusEnum.CFStatusUnknown;
				break;
		}
	}
	
	/**
	 * Matches the label ignoring case, so "OCCUPIED" gives occupied with the given count; an
	 * unrecognised label gives unknown and drops the count. statusString must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public CFStatus (String statusString, int statusCount)
	{
		if (statusString.equalsIgnoreCase(CFStatus.statusAvailableString))
		{
			this.statusCount = statusCount;
			this.status = CFStatusEnum.CFStatusAvailable;
		}
		else if (statusString.equalsIgnoreCase(CFStatus.statusOccupiedString))
		{
			this.statusCount = statusCount;
			this.status = CFStatusEnum.CFStatusOccupied;
		}
		else if (statusString.equalsIgnoreCase(CFStatus.statusReservedString))
		{
			this.statusCount = statusCount;
			this.status = CFStatusEnum.CFStatusReserved;
		}
		else if (statusString.equalsIgnoreCase(CFStatus.statusUnavailableString))
		{
			this.statusCount = statusCount;
			this.status = CFStatusEnum.CFStatusUnavailable;
		}
		else if (statusString.equalsIgnoreCase(CFStatus.statusFaultedString))
		{
			this.statusCount = statusCount;
			this.status = CFStatusEnum.CFStatusFaulted;
		}
		else
		{
			this.status = CFStatusEnum.CFStatusUnknown;
		}
	}
	
	/**
	 * Copies all three fields; the enum value is shared, which is enough because enum constants
	 * are immutable.
	 */
	@Override
	public CFStatus clone ()
	{
		CFStatus newObject = new CFStatus();
		try
		{
			newObject.status = this.status;
			newObject.statusTime = this.statusTime;
			newObject.statusCount = this.statusCount;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return newObject;
	}
	
	/**
	 * Returns {"status": {"label": ..., "value": ...}}. For unknown, value is put as null, which
	 * JSONObject treats as removing the key, so only the label is written; the Object cast selects
	 * the put overload that takes a reference.
	 */
	public JSONObject getJSONObject ()
	{
		JSONObject status = new JSONObject();
        
        try
        {
        	JSONObject statusJSON = new JSONObject();
        	statusJSON.put("label", this.getStatusLabelFromStatus());
        	
        	if (this.status != CFStatusEnum.CFStatusUnknown)
        		statusJSON.put("value", this.getStatusValueFromStatus());
        	else
        		statusJSON.put("value", (Object)null);
        	status.put("status", statusJSON);
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
    	}
        
        return status;
	}
	
	/**
	 * Inverse of the int constructor: each of the five listed codes survives a
	 * code-to-enum-to-code round trip, and unknown gives -1.
	 */
	public int getStatusValueFromStatus ()
	{
		int statusValue = CFStatus.statusUnknown;

		switch (this.status)
		{
			case CFStatusAvailable:
				statusValue = CFStatus.statusAvailable;
				break;
			case CFStatusOccupied:
				statusValue = CFStatus.statusOccupied;
				break;
			case CFStatusReserved:
				statusValue = CFStatus.statusReserved;
				break;
			case CFStatusUnavailable:
				statusValue = CFStatus.statusUnavailable;
				break;
			case CFStatusFaulted:
				statusValue = CFStatus.statusFaulted;
				break;
			case CFStatusUnknown:
			default:
				statusValue = CFStatus.statusUnknown;
				break;
		}
		
		return statusValue;
	}
	
	/**
	 * Same mapping, to labels; these are also the strings the label constructor accepts.
	 */
	public String getStatusLabelFromStatus ()
	{
		String statusString = null;

		switch (this.status)
		{
			case CFStatusAvailable:
				statusString = CFStatus.statusAvailableString;
				break;
			case CFStatusOccupied:
				statusString = CFStatus.statusOccupiedString;
				break;
			case CFStatusReserved:
				statusString = CFStatus.statusReservedString;
				break;
			case CFStatusUnavailable:
				statusString = CFStatus.statusUnavailableString;
				break;
			case CFStatusFaulted:
				statusString = CFStatus.statusFaultedString;
				break;
			case CFStatusUnknown:
			default:
				statusString = CFStatus.statusUnknownString;
				break;
		}
		
		return statusString;
	}
	
	
	/**
	 * One available entry makes the whole list available; otherwise the list must be unanimous,
	 * and any mix gives unknown. The size includes null entries, which no tally counts, so a list
	 * containing null can only be available or unknown. Examples: [occupied, available] gives
	 * available, [faulted, faulted] gives faulted, [occupied, reserved] gives unknown; a null or
	 * empty list gives unknown.
	 */
	public static CFStatusEnum normalizeStatus (ArrayList<CFStatus> statusArray)
	{
		CFStatusEnum mainCFStatus;
		
		if (statusArray != null && statusArray.size() != 0)
		{
			// Initialize count variables
			int countStatusAvailable = 0;
			int countStatusOccupied = 0;
			int countStatusReserved = 0;
			int countStatusFaulted = 0;
			int countStatusUnavailable = 0;
			
			// Iterate all statuses
			for (int i = 0; i < statusArray.size(); i++)
			{
				CFStatus status = statusArray.get(i);
				if (status != null)
				{
					// Count every status
					switch (status.status)
					{
					case CFStatusAvailable:
						countStatusAvailable++;
						break;
					case CFStatusOccupied:
						countStatusOccupied++;
						break;
					case CFStatusReserved:
						countStatusReserved++;
						break;
					case CFStatusFaulted:
						countStatusFaulted++;
						break;
					case CFStatusUnavailable:
						countStatusUnavailable++;
						break;
					case CFStatusUnknown:
					default:
						break;
					}
				}
			}
			
			// Set the final status accoriding to collected information
			if (countStatusAvailable >= 1)
			{
				mainCFStatus = CFStatusEnum.CFStatusAvailable;
			}
			else if (countStatusOccupied == statusArray.size())
			{
				mainCFStatus = CFStatusEnum.CFStatusOccupied;
			}
			else if (countStatusReserved == statusArray.size())
			{
				mainCFStatus = CFStatusEnum.CFStatusReserved;
			}
			else if (countStatusFaulted == statusArray.size())
			{
				mainCFStatus = CFStatusEnum.CFStatusFaulted;
			}
			else if (countStatusUnavailable == statusArray.size())
			{
				mainCFStatus = CFStatusEnum.CFStatusUnavailable;
			}
			else
			{
				mainCFStatus = CFStatusEnum.CFStatusUnknown;
			}
		}
		else
		{
			mainCFStatus = CFStatusEnum.CFStatusUnknown;
		}
		
		// Return final status
		return mainCFStatus;
	}
	
	/**
	 * Returns an opaque ARGB colour per status; unavailable and faulted share the same value, and
	 * unknown uses the default branch. A null statusValue throws when the switch reads it.
	 */
	public static int colorForStatus (CFStatusEnum statusValue)
	{
		int statusColor;
		switch (statusValue)
		{
			case CFStatusAvailable:
				statusColor = Color.argb(255, 161, 184, 57);
				break;
			case CFStatusOccupied:
				statusColor = Color.argb(255, 225, 82, 10);
				break;
			case CFStatusReserved:
				statusColor = Color.argb(255, 73, 174, 206);
				break;
			case CFStatusUnavailable:
				statusColor = Color.argb(255, 28, 36, 37);
				break;
			case CFStatusFaulted:
				statusColor = Color.argb(255, 28, 36, 37);
				break;
			case CFStatusUnknown:
			default:
				statusColor = Color.argb(255, 146, 146, 141);
				break;
		}
		return statusColor;
	}
}
