/*
 * Parses an equipment record from JSON into flat fields, string lists, a list of CFSocket and an
 * access enum, and writes it back under the same keys. Access text maps to CFAccess through
 * getAccessFromString and back through getAccessStringFromAccess, so the two must stay inverse for
 * round trips. A nested "state" object is flattened into three fields on read and rebuilt on
 * write. getStatus derives one status from the sockets' statuses through CFStatus.
 */
package LanlaVio;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFEquipment
{

	/**
	 * These are the wire values for "access". Matching in getAccessFromString is exact and
	 * case-sensitive, so "Public" maps to CFAccessNone.
	 */
	public static final String accessPublic = "public";
	public static final String accessPrivate = "private";
	public static final String accessSemiprivate = "semiprivate";

	public String address = null;
	public String description = null;
	public String title = null;
	public ArrayList<CFSocket> sockets = null;
	public ArrayList<String> pays = null;
	public CFAccess access = CFAccess.CFAccessNone;
	public String ID = null;
	public String reference = null;
	public ArrayList<String> activations = null;
	public String parking = null;
	public String stateLabel = null;
	/**
	 * Stays 10 unless a "state" object carries a non-null "value".
	 */
	public int stateValue = 10;
	public String stateColor = null;

	public CFEquipment()
	{

	}

	/**
	 * Keys are read in order. A JSONException, such as a non-object element in "sockets", ends
	 * parsing there: "id", "reference", "activation", "parking" and "state" keep their defaults,
	 * while earlier fields stay set.
	 */
	public CFEquipment(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("address") && dictionary.isNull("address") == false)
			{
				this.address = dictionary.getString("address");
			}

			if (dictionary.has("title") && dictionary.isNull("title") == false)
			{
				this.title = dictionary.getString("title");
			}

			if (dictionary.has("description") && dictionary.isNull("description") == false)
			{
				this.description = dictionary.getString("description");
			}

			if (dictionary.has("access") && dictionary.isNull("access") == false)
			{
				this.access = getAccessFromString(dictionary.getString("access"));
			}

			if (dictionary.has("payment") && dictionary.isNull("payment") == false)
			{
				// The list is created before its elements are read, so an empty JSON array gives
				// an empty list rather than null.
				this.pays = new ArrayList<String>();
				for (int i=0; i<dictionary.getJSONArray("payment").length(); i++)
				{
					if (dictionary.getJSONArray("payment").getString(i) != null)
					{
						this.pays.add(dictionary.getJSONArray("payment").getString(i));
					}
				}
			}

			if (dictionary.has("sockets") && dictionary.isNull("sockets") == false)
			{
				this.sockets = new ArrayList<CFSocket>();
				for (int i=0; i<dictionary.getJSONArray("sockets").length(); i++)
				{
					// Each element goes to CFSocket's JSON constructor in array order.
					CFSocket socket = new CFSocket(dictionary.getJSONArray("sockets").getJSONObject(i));
					this.sockets.add(socket);
				}
			}

			if (dictionary.has("id") && dictionary.isNull("id") == false)
			{
				this.ID = dictionary.getString("id");
			}

			if (dictionary.has("reference") && dictionary.isNull("reference") == false)
			{
				this.reference = dictionary.getString("reference");
			}

			if (dictionary.has("activation") && dictionary.isNull("activation") == false)
			{
				this.activations = new ArrayList<String>();
				for (int i=0; i<dictionary.getJSONArray("activation").length(); i++)
				{
					if (dictionary.getJSONArray("activation").getString(i) != null)
					{
						this.activations.add(dictionary.getJSONArray("activation").getString(i));
					}
				}
			}

			if (dictionary.has("parking") && dictionary.isNull("parking") == false)
			{
				this.parking = dictionary.getString("parking");
			}

			if (dictionary.has("state") && dictionary.isNull("state") == false)
			{
				JSONObject state = dictionary.getJSONObject("state");

				if (state.has("label") && state.isNull("label") == false)
				{
					this.stateLabel = state.getString("label");
				}

				if (state.has("value") && state.isNull("value") == false)
				{
					this.stateValue = state.getInt("value");
				}

				if (state.has("color") && state.isNull("color") == false)
				{
					this.stateColor = state.getString("color");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shallow copy: the socket, payment and activation lists are the same instances, so changing
	 * one object's list changes the other's.
	 */
	public CFEquipment clone()
	{
		CFEquipment object = new CFEquipment();

		try
		{
			object.address = this.address;
			object.description = this.description;
			object.title = this.title;
			object.sockets = this.sockets;
			object.pays = this.pays;
			object.access = this.access;
			object.ID = this.ID;
			object.reference = this.reference;
			object.activations = this.activations;
			object.parking = this.parking;
			object.stateLabel = this.stateLabel;
			object.stateValue = this.stateValue;
			object.stateColor = this.stateColor;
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
		
			object.put("description",this.description);
			
			object.put("title",this.title);
			
			if (this.sockets != null)
			{
				JSONArray socketsArray = new JSONArray();
				
				for (int i=0; i<this.sockets.size(); i++)
				{
					JSONObject socket = this.sockets.get(i).getJSONObject();
					socketsArray.put(socket);
				}
				
				object.put("sockets",socketsArray);
			}
			
			if (this.pays != null)
			{
				JSONArray paysArray = new JSONArray();
				
				for (int i=0; i<this.pays.size(); i++)
				{
					String pay = this.pays.get(i).toString();
					paysArray.put(pay);
				}
				
				object.put("payment",paysArray);
			}
			
			// CFAccessNone maps to null, and put with null removes the key, so an unknown or
			// absent access is written with no "access" key.
			object.put("access",getAccessStringFromAccess(this.access));
			
			object.put("id",this.ID);
			
			object.put("reference",this.reference);
			
			if (this.activations != null)
			{
				JSONArray activationsArray = new JSONArray();
			
				for (int i=0; i<this.activations.size(); i++)
				{
					String activation = this.activations.get(i).toString();
					activationsArray.put(activation);
				}

				object.put("activation",activationsArray);
			}
			
			object.put("parking",this.parking);
			
			// The state block is written only when a label exists, so a state read with a value
			// and color but no label is dropped on write.
			if (stateLabel != null)
			{
				JSONObject state = new JSONObject();
				
				state.put("label",this.stateLabel);
				
				state.put("value",this.stateValue);
				
				state.put("color",this.stateColor);
				
				object.put("state",state);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}

	/**
	 * CFAccessNone stands for both an absent and an unrecognized access string.
	 */
	public enum CFAccess
	{
		CFAccessNone,
		CFAccessPublic,
		CFAccessPrivate,
		CFAccessSemiprivate
	};

	/**
	 * Requires a non-null argument. The constructor only passes strings it has checked are present
	 * and non-null.
	 */
	public CFAccess getAccessFromString(String access)
	{
		return (access.equals(accessPublic)) ? CFAccess.CFAccessPublic : (access.equals(accessPrivate)) ? CFAccess.CFAccessPrivate : (access.equals(accessSemiprivate)) ? CFAccess.CFAccessSemiprivate : CFAccess.CFAccessNone;
	}

	public String getAccessStringFromAccess(CFAccess access)
	{
		switch (access)
		{
			case CFAccessPublic:
				return accessPublic;

			case CFAccessPrivate:
				return accessPrivate;

			case CFAccessSemiprivate:
				return accessSemiprivate;

			default:
				return null;
		}
	}

	/**
	 * Requires sockets to be non-null: equipment parsed without "sockets" throws
	 * NullPointerException in the loop. The per-socket statuses are passed in socket order to
	 * CFStatus.normalizeStatus, and its result is returned unchanged.
	 */
	public CFStatus.CFStatusEnum getStatus()
	{
		ArrayList<CFStatus> statusArray = new ArrayList<CFStatus>();

		for (CFSocket socket : this.sockets)
		{
			statusArray.add(socket.status);
		}

		return CFStatus.normalizeStatus(statusArray);
	}
}
