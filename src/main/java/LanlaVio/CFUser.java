/*
 * Holds a user profile parsed from server JSON: names, contact details, friend data, a list of
 * CFVehicle built from "vehicles", a CFPrivilege from "privilege", and three timestamps converted
 * to epoch milliseconds. clone makes a shallow copy, and getJSONObject writes the fields back,
 * with vehicles and privilege serialised through their own getJSONObject methods.
 */
package LanlaVio;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") 
public class CFUser {
	
	/**
	 * Friend-invite codes kept as strings, the same type as friendStatus.
	 */
	public static final String FRIEND_STATUS_SEND = "10";
	public static final String FRIEND_STATUS_ACCEPTED = "20";
	public static final String FRIEND_STATUS_REJECTED = "30";
	
	/**
	 * All references null, timestamps 0 and flags false.
	 */
	public CFUser() {
		this.name = null;
		this.firstName = null;
		this.lastName = null;
		this.password = null;
		this.mobile = null;
		this.email = null;
		this.avatar = null;
		this.avatarBmp = null;
		this.ID = null;
		this.country = null;
		this.code = null;
		this.vehicles = null;
		this.privilege = null;
		this.created = 0;
		this.lastLogin = 0;
		this.updated = 0;
		this.publicProfile = false;
		this.isChecked = false;
		this.friendStatus = null;
		this.friendsInvites = null;
		this.accountId = null;
	}
	
	/**
	 * Keys are read only when present and non-null. This constructor does not chain to the default
	 * one, but Java's field defaults give the same starting values; a JSONException stops parsing
	 * and keeps what was read before it.
	 */
	public CFUser (JSONObject jsonObject) {
		try {
			if (jsonObject.has("name") && !jsonObject.isNull("name")) {
				this.name = jsonObject.getString("name");
			}
			if (jsonObject.has("first_name") && !jsonObject.isNull("first_name")) {
				this.firstName = jsonObject.getString("first_name");
			}
			
			if (jsonObject.has("last_name") && !jsonObject.isNull("last_name")) {
				this.lastName = jsonObject.getString("last_name");
			}
			
			if (jsonObject.has("password") && !jsonObject.isNull("password")) {
				this.password = jsonObject.getString("password");
			}
			
			if (jsonObject.has("email") && !jsonObject.isNull("email")) {
				this.email = jsonObject.getString("email");
			}
			
			if (jsonObject.has("mobile") && !jsonObject.isNull("mobile")) {
				this.mobile = jsonObject.getString("mobile");
			}
			
			if (jsonObject.has("avatar") && !jsonObject.isNull("avatar")) {
				this.avatar = jsonObject.getString("avatar");
			}
			
			if (jsonObject.has("id") && !jsonObject.isNull("id")) {
				this.ID = jsonObject.getString("id");
			}
			
			if (jsonObject.has("friend_status") && !jsonObject.isNull("friend_status")) {
				this.friendStatus = jsonObject.getString("friend_status");
			}
			
			if (jsonObject.has("public_profile") && !jsonObject.isNull("public_profile")) {
				this.publicProfile = jsonObject.getBoolean("public_profile");
			}
			
			if (jsonObject.has("vehicles") && !jsonObject.isNull("vehicles")) {
				// The array is looked up again on each pass. Each element must be an object;
				// otherwise the JSONException ends parsing with the vehicles read so far.
				this.vehicles = new ArrayList<CFVehicle>();
				for (int i = 0; i < jsonObject.getJSONArray("vehicles").length(); i++) {
					CFVehicle tVehicle = new CFVehicle(jsonObject.getJSONArray("vehicles").getJSONObject(i));
					this.vehicles.add(tVehicle);
				}
			}
			
			if (jsonObject.has("privilege") && !jsonObject.isNull("privilege")) {
				this.privilege = new CFPrivilege(jsonObject.getJSONObject("privilege"));
			}
			
			if (jsonObject.has("created") && !jsonObject.isNull("created")) {
				try {
					// After 'T' becomes a space, the text must end in a zone the zzz field can
					// parse; on a ParseException the field silently stays 0.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:sszzz");
					Date date = formatter.parse(jsonObject.getString("created").replace("T", " "));
					// Milliseconds since the epoch; the zone parsed from the text fixes the
					// instant, so the device zone does not change it.
					this.created = date.getTime();
				} catch (ParseException e) {
				}
			}
			
			if (jsonObject.has("updated") && !jsonObject.isNull("updated")) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:sszzz");
					Date date = formatter.parse(jsonObject.getString("updated").replace("T", " "));
					this.updated = date.getTime();
				} catch (ParseException e) {
				}
			}
			
			if (jsonObject.has("last_login") && !jsonObject.isNull("last_login")) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:sszzz");
					Date date = formatter.parse(jsonObject.getString("last_login").replace("T", " "));
					this.lastLogin = date.getTime();
				} catch (ParseException e) {
				}
			}
			
			if (jsonObject.has("friends_invites") && !jsonObject.isNull("friends_invites")) {
				this.friendsInvites = jsonObject.getString("friends_invites");
			}
			
			if (jsonObject.has("account_id") && !jsonObject.isNull("account_id")) {
				this.accountId = jsonObject.getString("account_id");
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shallow copy: the vehicles list and privilege object are shared with this instance, so
	 * changes through one show in the other. isChecked is not copied and starts false in the
	 * clone.
	 */
	@Override
	public CFUser clone () {
		CFUser newObject = new CFUser();
		try {
			newObject.name = this.name;
			newObject.firstName = this.firstName;
			newObject.lastName = this.lastName;
			newObject.password = this.password;
			newObject.email = this.email;
			newObject.mobile = this.mobile;
			newObject.avatar = this.avatar;
			newObject.avatarBmp = this.avatarBmp;
			newObject.ID = this.ID;
			newObject.vehicles = this.vehicles;
			newObject.privilege = this.privilege;
			newObject.country = this.country;
			newObject.code = this.code;
			newObject.created = this.created;
			newObject.updated = this.updated;
			newObject.lastLogin = this.lastLogin;
			newObject.friendStatus = this.friendStatus;
			newObject.publicProfile = this.publicProfile;
			newObject.friendsInvites = this.friendsInvites;
			newObject.accountId = this.accountId;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newObject;
	}
	
	/**
	 * Writes most fields, password included; null strings drop out because JSONObject.put with
	 * null removes the key. Timestamps go out as epoch milliseconds, while the constructor expects
	 * date text, so parsing this output again leaves them at 0. country and code are written but
	 * never read back, and isChecked is not written.
	 */
	public JSONObject getJSONObject () {
		JSONObject user = new JSONObject();
        
        try {
        	user.put("name", this.name);
        	user.put("first_name", this.firstName);
        	user.put("last_name", this.lastName);
        	user.put("password", this.password);
        	user.put("email", this.email);
        	user.put("mobile", this.mobile);
        	user.put("avatar", this.avatar);
        	user.put("avatarBmp", this.avatarBmp);
        	user.put("id", this.ID);
        	user.put("country", this.country);
        	user.put("code", this.code);
        	user.put("friend_status", this.friendStatus);
        	user.put("public_profile", this.publicProfile);
        	user.put("friends_invites", this.friendsInvites);
        	// vehicles is left out when null; an empty list still gives an empty array.
        	if (this.vehicles != null) {
	        	JSONArray vehicles = new JSONArray();
	        	for (int i = 0; i < this.vehicles.size(); i++) {
	        		JSONObject tVehicle = this.vehicles.get(i).getJSONObject();
	        		vehicles.put(tVehicle);
	        	}
	        	user.put("vehicles", vehicles);
        	}
        	if (this.privilege != null) {
        		user.put("privilege", this.privilege.getJSONObject());
        	}
        	user.put("created", this.created);
        	user.put("updated", this.updated);
        	user.put("last_login", this.lastLogin);
        	user.put("account_id", this.accountId);
		} catch (Exception e){
			e.printStackTrace();
		}
		return user;
	}
	
	public String name;															// The name of the user
	public String firstName;													// The first name of the user
	public String lastName;														// The last name of the user
	public String password;														// The password of the user
	/**
	 * Raw text from "mobile"; no format is checked.
	 */
	public String mobile;																
	public String email;														// The email of the user
	public String avatar;														// The avatar of the user
	public Drawable avatarBmp;													// The avatar bitmap of the user
	public String ID;															// The ID of the user

	/**
	 * Never set from JSON; filled only by callers, copied by clone and written by getJSONObject.
	 */
	public String country;
	public String code;
	
	public ArrayList<CFVehicle> vehicles;										// The vehicles of the user
	
	public CFPrivilege privilege;												// The priviledges of the user
	
	public long created;														// The creation time of the user
	public long lastLogin;														// The last login time of the user
	public long updated;														// The last update time of the user
	
	public String friendStatus;														// The received friend invite status
	/**
	 * False unless "public_profile" holds true.
	 */
	public boolean publicProfile;
	/**
	 * Not set from JSON, not copied by clone and not written by getJSONObject, so it lives only on
	 * this instance.
	 */
	public boolean isChecked;
	/**
	 * Kept as the raw string from "friends_invites".
	 */
	public String friendsInvites;
	public String accountId;													// The account ID of the user
	
	
}
