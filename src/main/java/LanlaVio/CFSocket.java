/*
 * Models one charging socket: its electrical ratings, status, socket format, state and tariff
 * flag. Instances come from the no-argument defaults, from explicit ratings, or from a server JSON
 * object whose keys are read only when present and non-null, so missing keys keep the defaults.
 * The nested status object becomes a CFStatus, and getJSONObject writes it back through
 * CFStatus.getJSONObject in the same nested shape. The static getImage fills an ImageView from the
 * shared image cache and downloads and caches the image on a miss.
 */
package LanlaVio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.selrivex.chargejuice.LPSharedManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CFSocket
{
	/**
	 * Read from the "connection" key and written back under the same key.
	 */
	public int ID;						// The ID of the socket
		
	public float current;				// The current of the socket
	public String currentType;			// The current type of the socket
	public float power;					// The power of the socket
	public String socketType;			// The type of the socket
	public float voltage;				// The voltage of the socket
	
	public CFStatus status;				// The status of the socket
	public String reference;			// The reference string of the socket
	/**
	 * Integer from "can_charge"; stays 0 when the key is absent.
	 */
	public int canCharge;				// Flag, reveal if the user can charge in this socket
	
	public String statusString;			// The status string of the socket
	
	public String title;				// The title of the socket
	public String socketFormatImage;	// The image of the socket format
	public String socketFormatKey;		// The key of the socket format
	public String socketFormatTitle;	// The title of the socket format

	public String stateLabel;			// State label of the socket
	/**
	 * Starts at 10 from the default constructor and keeps it unless the JSON state object has a
	 * value.
	 */
	public int stateValue;				// State value of the socket
	public String stateColor;			// State color of the socket
	
	/**
	 * True by default; only a non-null "free" inside "tariff" changes it.
	 */
	public boolean free;
	
	/**
	 * Every other constructor chains here first, so these are the values a field keeps when input
	 * omits it: numbers 0, strings and status null, stateValue 10, free true.
	 */
	public CFSocket ()
	{
		this.ID 				= 0;
		this.current 			= 0;
		this.currentType 		= null;
		this.power 				= 0;
		this.socketType 		= null;
		this.voltage 			= 0;
		this.status 			= null;
		this.reference 			= null;
		this.canCharge 			= 0;
		this.statusString 		= null;
		this.title 				= null;
		this.socketFormatImage 	= null;
		this.socketFormatKey 	= null;
		this.socketFormatTitle 	= null;
		this.stateLabel	 		= null;
		this.stateValue 		= 10;
		this.stateColor 		= null;
		this.free 				= true;
	}
	
	/**
	 * Fills only the descriptive and electrical fields; ID, status, reference, canCharge, state
	 * and free keep the defaults.
	 */
	public CFSocket (String newSocketType, String newCurrentType, float newVoltage, float newCurrent, float newPower, String newTitle, String newSocketFormatKey, String newSocketFormatTitle, String newSocketFormatImage)
	{
		this();
		this.socketType = newSocketType;
		this.currentType = newCurrentType;
		this.voltage = newVoltage;
		this.current = newCurrent;
		this.power = newPower;
		this.title = newTitle;
		this.socketFormatKey = newSocketFormatKey;
		this.socketFormatTitle = newSocketFormatTitle;
		this.socketFormatImage = newSocketFormatImage;
	}
	
	/**
	 * A JSONException, for example a key holding the wrong type, ends parsing at that key: fields
	 * read before it keep their values and later ones stay at defaults.
	 */
	public CFSocket (JSONObject jsonObject)
	{
		this();
		try
		{
			if (jsonObject.has("connection") && !jsonObject.isNull("connection"))
				this.ID = jsonObject.getInt("connection");
			
			if (jsonObject.has("current_max") && !jsonObject.isNull("current_max"))
				this.current = (float)jsonObject.getDouble("current_max");
			
			if (jsonObject.has("current_type") && !jsonObject.isNull("current_type"))
				this.currentType = jsonObject.getString("current_type").toUpperCase();
			
			if (jsonObject.has("power") && !jsonObject.isNull("power"))
				this.power = (float)jsonObject.getDouble("power");
			
			if (jsonObject.has("socket_type") && !jsonObject.isNull("socket_type"))
				this.socketType = jsonObject.getString("socket_type");
			
			if (jsonObject.has("voltage") && !jsonObject.isNull("voltage"))
				this.voltage = (float)jsonObject.getDouble("voltage");
			
			// When the status object is read, a missing value still yields an unknown CFStatus
			// rather than null; when the key is absent, status stays null.
			if (jsonObject.has("status") && !jsonObject.isNull("status"))
			{
				JSONObject statusObject = jsonObject.getJSONObject("status");
				if (statusObject.has("label") && !statusObject.isNull("label"))
					this.statusString = statusObject.getString("label");
				
				if (statusObject.has("value") && !statusObject.isNull("value"))
				{
					// Codes CFStatus does not list become unknown, e.g. 1000 gives occupied and 7
					// gives unknown.
					this.status = new CFStatus(statusObject.getInt("value"));
				}
				else
				{
					this.status = new CFStatus(CFStatus.statusUnknown);
				}
			}
			
			if (jsonObject.has("reference") && !jsonObject.isNull("reference"))
				this.reference = jsonObject.getString("reference");
			
			if (jsonObject.has("can_charge") && !jsonObject.isNull("can_charge"))
				this.canCharge = jsonObject.getInt("can_charge");
			
			if (jsonObject.has("state") && !jsonObject.isNull("state"))
			{
				JSONObject stateObject = jsonObject.getJSONObject("state");
				if (stateObject.has("label") && !stateObject.isNull("label"))
					this.stateLabel = stateObject.getString("label");
					
				if (stateObject.has("value") && !stateObject.isNull("value"))
					this.stateValue = stateObject.getInt("value");
				
				if (stateObject.has("color") && !stateObject.isNull("color"))
					this.stateColor = stateObject.getString("color");
			}
			
			if (jsonObject.has("tariff") && !jsonObject.isNull("tariff"))
			{
				JSONObject tariffObject = jsonObject.getJSONObject("tariff");
				if (tariffObject.has("free") && !tariffObject.isNull("free"))
					this.free = tariffObject.getBoolean("free");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Field-by-field copy; status is shared, not copied, so changing the copy's CFStatus also
	 * changes this one's.
	 */
	@Override
	public CFSocket clone ()
	{
		CFSocket newObject = new CFSocket();
		try
		{
			newObject.ID 					= this.ID;
			newObject.current 				= this.current;
			newObject.currentType 			= this.currentType;
			newObject.power 				= this.power;
			newObject.socketType 			= this.socketType;
			newObject.voltage 				= this.voltage;
			newObject.status 				= this.status;
			newObject.reference 			= this.reference;
			newObject.canCharge 			= this.canCharge;
			newObject.statusString 			= this.statusString;
			newObject.title 				= this.title;
			newObject.socketFormatKey 		= this.socketFormatKey;
			newObject.socketFormatTitle 	= this.socketFormatTitle;
			newObject.socketFormatImage 	= this.socketFormatImage;
			newObject.stateLabel 			= this.stateLabel;
			newObject.stateValue 			= this.stateValue;
			newObject.stateColor 			= this.stateColor;
			newObject.free 					= this.free;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return newObject;
	}
	
	/**
	 * Writes ratings and status under the keys the JSON constructor reads, plus title,
	 * statusString and the socket-format fields under camel-case keys the constructor does not
	 * read, so those come back at defaults when this output is parsed again. Null strings drop
	 * out, since JSONObject.put with null removes the key.
	 */
	public JSONObject getJSONObject ()
	{
		JSONObject socket = new JSONObject();
        
        try
        {
        	socket.put("connection", this.ID);
        	socket.put("current_max", this.current);
        	socket.put("current_type", this.currentType);
        	socket.put("power", this.power);
        	socket.put("socket_type", this.socketType);
        	socket.put("voltage", this.voltage);
        	if (this.status != null)
        		socket.put("status", this.status.getJSONObject().getJSONObject("status"));
        	socket.put("reference", this.reference);
        	socket.put("can_charge", this.canCharge);
        	socket.put("tariff", new JSONObject().put("free", this.free));
        	socket.put("statusString", this.statusString);
        	socket.put("title", this.title);
        	socket.put("socketFormatKey", this.socketFormatKey);
        	socket.put("socketFormatTitle", this.socketFormatTitle);
        	socket.put("socketFormatImage", this.socketFormatImage);
        	
        	// The state block is written only when a label exists, so a stateValue without a label
        	// is not serialised.
        	if (stateLabel != null)
        	{
	        	JSONObject state = new JSONObject();
        		state.put("label", this.stateLabel);
        		state.put("value", this.stateValue);
        		state.put("color", this.stateColor);
        		socket.put("state", state);
        	}
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
    	}
        
        return socket;
	}
	
	/**
	 * Does nothing for a null URL. A cache hit sets the bitmap at once; a miss starts an
	 * asynchronous GET whose handler decodes, displays and caches the image, so the view changes
	 * later and only if the request succeeds.
	 */
	public static void getImage (ImageView chargeImageView,final String imageURLString)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		
		if (imageURLString != null)
		{
			Bitmap bmp = LPSharedManager.sharedManager().getImage(imageURLString);
			
			if (bmp != null)
			{
				chargeImageView.setImageBitmap(bmp);
			}
			else
			{
				// Final copy so the anonymous handler below can capture the view.
				final ImageView imageView =chargeImageView;
				
				client.get(imageURLString ,new BinaryHttpResponseHandler()
				{
				    @Override
				    public void onSuccess(int statusCode, Header[] headers,byte[] binaryData)
				    {
				    	try
				    	{
				    		// decodeByteArray returns null for bytes that are not an image; that
				    		// null is then set on the view and passed to saveImage. Any exception
				    		// in these steps is printed, not rethrown.
				    		Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
				    		imageView.setImageBitmap(bmp);
				            LPSharedManager.sharedManager().saveImage(bmp, imageURLString);
				    	}
				    	catch (Exception e)
				    	{
				    		e.printStackTrace();
				    	}
				    }

				    // On failure the view keeps its current content and nothing is cached, so a
				    // later call for the same URL tries the download again.
				    @Override
				    public void onFailure(int statusCode, Header[] headers,byte[] binaryData, Throwable error)
				    {
				    }
				});
			}
		}
	}
}
