/*
 * Builds a flat list of CFSocket from a "data" array, creating one socket for each pair of entry
 * and format. For example, an entry with three "socket_format" items yields three sockets that
 * share the entry's key, current type, voltage, current, power and title. getJSONObject writes
 * each socket as its own entry with a one-item format array, and getSocketByType looks one up by
 * format key.
 */
package LanlaVio;

import com.selrivex.chargejuice.LPSharedManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFFilterSockets
{

	public String title = null;
	public ArrayList<CFSocket> sockets = null;

	public CFFilterSockets()
	{

	}

	public CFFilterSockets(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("title") && dictionary.isNull("title") == false)
			{
				this.title = dictionary.getString("title");
			}

			// Each format object needs "key", "title" and "image", and each entry needs "key",
			// "current_type", "voltage", "max_current", "max_power" and "title". A missing one
			// throws a JSONException that ends parsing but keeps the sockets built so far.
			if (dictionary.has("data") && dictionary.isNull("data") == false)
			{
				sockets = new ArrayList<CFSocket>();

				JSONArray dataArray = dictionary.getJSONArray("data");
				for (int i=0; i<dataArray.length(); i++)
				{
					// The casts throw ClassCastException for non-object elements, which the
					// JSONException catch below does not handle.
					JSONObject object = (JSONObject) dataArray.get(i);

					if (object.has("socket_format") && object.isNull("socket_format") == false)
					{
						JSONArray socketFormat = object.getJSONArray("socket_format");
						for (int j=0; j<socketFormat.length(); j++)
						{
							JSONObject socketFormatObject = (JSONObject) socketFormat.get(j);

							String socketFormatKey = socketFormatObject.getString("key");
							String socketFormatTitle = socketFormatObject.getString("title");

							String socketFormatImage = socketFormatObject.getString("image");
							// The image value goes to the shared manager's saveImage before the
							// socket is built, once per format item.
							LPSharedManager.sharedManager().saveImage(null, socketFormatImage);

							// Numbers are read as doubles and narrowed to float.
							CFSocket socket = new CFSocket(object.getString("key"), object.getString("current_type"), (float) object.getDouble("voltage"), (float)object.getDouble("max_current"), (float)object.getDouble("max_power"), object.getString("title"), socketFormatKey, socketFormatTitle, socketFormatImage);
							this.sockets.add(socket);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public CFFilterSockets clone()
	{
		CFFilterSockets object = new CFFilterSockets();

		try
		{
			object.title = this.title;
			object.sockets = this.sockets;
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
			object.put("title",this.title);

			if (this.sockets != null)
			{
				JSONArray socketArray = new JSONArray();

				for (int i=0; i<this.sockets.size(); i++)
				{
					CFSocket socket = this.sockets.get(i);

					JSONObject type = new JSONObject();

					JSONArray socketFormatArray = new JSONArray();
					JSONObject socketFormat = new JSONObject();

					socketFormat.put("image",socket.socketFormatImage);

					socketFormat.put("key",socket.socketFormatKey);

					socketFormat.put("title",socket.socketFormatTitle);

					socketFormatArray.put(socketFormat);

					type.put("socket_format",socketFormatArray);

					type.put("current_type",socket.currentType);

					type.put("voltage",socket.voltage);

					type.put("max_current",socket.current);

					type.put("max_power",socket.power);

					type.put("title",socket.title);

					// socketType is written under "key", the same key whose value the constructor
					// passes first to CFSocket.
					type.put("key",socket.socketType);

					socketArray.put(type);
				}

				object.put("data",socketArray);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Compares socketFormatKey case-insensitively and returns the first match, or null when none
	 * matches. Requires sockets to be non-null.
	 */
	public CFSocket getSocketByType(String type)
	{
		CFSocket socket = null;

		for (int i=0; i<sockets.size(); i++)
		{
			if (sockets.get(i).socketFormatKey.equalsIgnoreCase(type))
			{
				socket = sockets.get(i);
				break;
			}
		}

		return socket;
	}
}
