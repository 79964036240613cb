/*
 * Holds one stored payment method read from a JSON object with snake_case keys, and writes it back
 * under the same keys. Strings stay null and the two ints stay 0 when their key is absent or null,
 * so 0 also means "not given". clone copies field by field, and getJSONObject writes the same set
 * of keys the constructor reads.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CFBraintreeMethod
{
	public String token = null;
	public String cardType = null;
	public int defaultPayment = 0;
	public String numberLast4 = null;
	/**
	 * Month and year are kept as the strings received; nothing here parses or checks them.
	 */
	public String expirationMonth = null;
	public String expirationYear = null;
	public int expiredStatus = 0;
	
	public CFBraintreeMethod()
	{
		
	}
	
	/**
	 * Keys are read in declaration order. A JSONException, such as a non-numeric
	 * "default_payment", leaves every later field at its default.
	 */
	public CFBraintreeMethod(JSONObject dictionary)
	{
		try
		{
			if (dictionary.has("token") && dictionary.isNull("token") == false)
			{
				this.token = dictionary.getString("token");
			}
			
			if (dictionary.has("card_type") && dictionary.isNull("card_type") == false)
			{
				this.cardType = dictionary.getString("card_type");
			}
			
			if (dictionary.has("default_payment") && dictionary.isNull("default_payment") == false)
			{
				this.defaultPayment = dictionary.getInt("default_payment");
			}
			
			if (dictionary.has("number_last4") && dictionary.isNull("number_last4") == false)
			{
				this.numberLast4 = dictionary.getString("number_last4");
			}
			
			if (dictionary.has("expiration_month") && dictionary.isNull("expiration_month") == false)
			{
				this.expirationMonth = dictionary.getString("expiration_month");
			}
			
			if (dictionary.has("expiration_year") && dictionary.isNull("expiration_year") == false)
			{
				this.expirationYear = dictionary.getString("expiration_year");
			}
			
			if (dictionary.has("expired_status") && dictionary.isNull("expired_status") == false)
			{
				this.expiredStatus = dictionary.getInt("expired_status");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public CFBraintreeMethod clone()
	{
		CFBraintreeMethod object = new CFBraintreeMethod();
		
		try
		{
			object.token = this.token;
			object.cardType = this.cardType;
			object.defaultPayment = this.defaultPayment;
			object.numberLast4 = this.numberLast4;
			object.expirationMonth = this.expirationMonth;
			object.expirationYear = this.expirationYear;
			object.expiredStatus = this.expiredStatus;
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
			// org.json's put removes the key when the value is null, so null string fields produce
			// no key, while the two ints are always written.
			object.put("token",this.token);
			
			object.put("card_type",this.cardType);
			
			object.put("default_payment",this.defaultPayment);
			
			object.put("number_last4",this.numberLast4);
			
			object.put("expiration_month",this.expirationMonth);
			
			object.put("expiration_year",this.expirationYear);
			
			object.put("expired_status",this.expiredStatus);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
	
}
