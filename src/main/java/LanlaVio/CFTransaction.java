/*
 * Holds one wallet transaction parsed from server JSON. The JSON constructor converts the two
 * amounts from integer units into two-decimal strings and rewrites the created timestamp into the
 * device's local time. clone and getJSONObject then carry those converted strings onward
 * unchanged.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") 
public class CFTransaction {
	
	/**
	 * Every field starts null; the JSON constructor does not chain here, but Java's field defaults
	 * are null as well.
	 */
	public CFTransaction() {
		this.id = null;
		this.refWallet = null;
		this.domesticAmount = null;
		this.domesticCurrency = null;
		this.foreignAmount = null;
		this.foreignCurrency = null;
		this.forexRate = null;
		this.reference = null;
		this.created = null;
	}
	
	/**
	 * Keys are read only when present and non-null; a JSONException ends parsing there, leaving
	 * later fields null.
	 */
	public CFTransaction (JSONObject jsonObject) {
		try {
			if (jsonObject.has("id") && !jsonObject.isNull("id")) {
				this.id = jsonObject.getString("id");
			}
			
			if (jsonObject.has("ref_wallet") && !jsonObject.isNull("ref_wallet")) {
				this.refWallet = jsonObject.getString("ref_wallet");
			}
			
			if (jsonObject.has("domestic_amount") && !jsonObject.isNull("domestic_amount")) {
				// Amounts arrive as integers scaled by 10^8 and are rounded to two places, e.g.
				// 150000000 becomes "1.50" and 123456789 becomes "1.23". DecimalFormat uses the
				// default locale's symbols, so the separator may not be a dot.
				DecimalFormat df = new DecimalFormat("#0.00");
				this.domesticAmount = df.format(jsonObject.getLong("domestic_amount")/100000000.0);
			}
			
			if (jsonObject.has("domestic_currency") && !jsonObject.isNull("domestic_currency")) {
				this.domesticCurrency = jsonObject.getString("domestic_currency");
			}
			
			if (jsonObject.has("foreign_amount") && !jsonObject.isNull("foreign_amount")) {
				DecimalFormat df = new DecimalFormat("#0.00");
				this.foreignAmount = df.format(jsonObject.getLong("foreign_amount")/100000000.0);
			}
			
			if (jsonObject.has("foreign_currency") && !jsonObject.isNull("foreign_currency")) {
				this.foreignCurrency = jsonObject.getString("foreign_currency");
			}
			
			if (jsonObject.has("forex_rate") && !jsonObject.isNull("forex_rate")) {
				this.forexRate = jsonObject.getString("forex_rate");
			}
			
			if (jsonObject.has("reference") && !jsonObject.isNull("reference")) {
				this.reference = jsonObject.getString("reference");
			}
			
			if (jsonObject.has("created") && !jsonObject.isNull("created")) {
				try {
					Calendar cal = Calendar.getInstance();
			        TimeZone tz = cal.getTimeZone();

					// 'T' becomes a space and 'Z' is removed so an ISO-style timestamp fits this
					// pattern; parse(String) ignores text after the seconds, such as a fraction.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
					Date date = formatter.parse(jsonObject.getString("created").replace("T", " ").replace("Z", ""));
					// The time is read as local wall time and the zone's offset at that time,
					// daylight saving included, is added. So at +1 hour, a UTC "12:00:00" shows as
					// "13:00:00".
					Date newDate = new Date(date.getTime() + tz.getOffset(date.getTime()));
					// Stored as text in the same pattern rather than as milliseconds; a
					// ParseException leaves created null.
					this.created = formatter.format(newDate);
					} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All fields are immutable strings, so copying the references yields an independent copy.
	 */
	@Override
	public CFTransaction clone () {
		CFTransaction newObject = new CFTransaction();
		try {
			newObject.id = this.id;
			newObject.refWallet = this.refWallet;
			newObject.domesticAmount = this.domesticAmount;
			newObject.domesticCurrency = this.domesticCurrency;
			newObject.foreignAmount = this.foreignAmount;
			newObject.foreignCurrency = this.foreignCurrency;
			newObject.forexRate = this.forexRate;
			newObject.reference = this.reference;
			newObject.created = this.created;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newObject;
	}
	
	/**
	 * Writes the already-converted strings. The constructor expects integer units and a UTC-style
	 * timestamp, so parsing this output again does not reproduce the amounts and shifts the time
	 * by the zone offset once more. Null fields are left out, as JSONObject.put with null removes
	 * the key.
	 */
	public JSONObject getJSONObject () {
		JSONObject transaction = new JSONObject();
        
        try {
        	transaction.put("id", this.id);
        	transaction.put("ref_wallet", this.refWallet);
        	transaction.put("domestic_amount", this.domesticAmount);
        	transaction.put("domestic_currency", this.domesticCurrency);
        	transaction.put("foreign_amount", this.foreignAmount);
        	transaction.put("foreign_currency", this.foreignCurrency);
        	transaction.put("forex_rate", this.forexRate);
        	transaction.put("reference", this.reference);
        	transaction.put("created", this.created);
    	} catch (Exception e){
        	e.printStackTrace();
    	}
        
        return transaction;
	}
	
	
	// ---- Transaction data members
	public String id;										// the ID of the transaction
	public String refWallet;								// the reference of the wallet
	public String domesticAmount ;							// the domestic amount of the transaction
	public String domesticCurrency;							// the domestic currency of the transaction
	public String foreignAmount;							// the foreign amount of the transaction
	public String foreignCurrency;							// the foreign currency of the transaction
	public String forexRate;								// the forex rate of the transaction
	public String reference;								// the reference string of the transaction
	public String created;									// the created date in string of the transaction

}
