/*
 * Parses a wallet reservation from JSON into display-ready strings. Amounts arrive as integers
 * scaled by 100000000 and are formatted to two decimals, and the created time is converted from
 * the server's form to device-local wall-clock text. getJSONObject reverses the amount scaling, so
 * its output uses the same keys and integer amounts the constructor reads; created and closed are
 * written as stored.
 */
package LanlaVio;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CFReservation {

	public String id = null;
	public String refWallet = null;
	public String labelWallet = null;
	public String domesticAmount = null;
	public String domesticCurrency = null;
	public String foreignAmount = null;
	public String foreignCurrency = null;
	public String forexRate = null;
	public String reference = null;
	/**
	 * Holds the created time already shifted to local time and formatted as yyyy-M-d HH:mm:ss.
	 */
	public String created = null;
	public String closed = null;
	
	// Builds the reservation model class from its JSON data.
	@SuppressLint("SimpleDateFormat")
	public CFReservation(JSONObject inputJSON) {
		try {
			if (inputJSON.has("id") && !inputJSON.isNull("id"))
				id = inputJSON.getString("id");
			if (inputJSON.has("ref_wallet") && !inputJSON.isNull("ref_wallet"))
				refWallet = inputJSON.getString("ref_wallet");
			if (inputJSON.has("label_wallet") && !inputJSON.isNull("label_wallet"))
				labelWallet = inputJSON.getString("label_wallet");
			if (inputJSON.has("domestic_amount") && !inputJSON.isNull("domestic_amount")) {
				NumberFormat formatter = new DecimalFormat("#0.00");
				// Example: 250000000 / 100000000.0 = 2.5, formatted as "2.50"; the pattern keeps
				// at least one integer digit, so 5000000 gives "0.05", and the decimal separator
				// follows the default locale.
				domesticAmount = formatter.format(inputJSON.getLong("domestic_amount") / 100000000.0);
			}
			if (inputJSON.has("domestic_currency") && !inputJSON.isNull("domestic_currency"))
				domesticCurrency = inputJSON.getString("domestic_currency");
			if (inputJSON.has("foreign_amount") && !inputJSON.isNull("foreign_amount")) {
				NumberFormat formatter = new DecimalFormat("#0.00");
				foreignAmount = formatter.format(inputJSON.getLong("foreign_amount") / 100000000.0);
			}
			if (inputJSON.has("foreign_currency") && !inputJSON.isNull("foreign_currency"))
				foreignCurrency = inputJSON.getString("foreign_currency");
			if (inputJSON.has("forex_rate") && !inputJSON.isNull("forex_rate"))
				forexRate = inputJSON.getString("forex_rate");
			if (inputJSON.has("reference") && !inputJSON.isNull("reference"))
				reference = inputJSON.getString("reference");
			// closed is kept as the raw server string, without the local-time shift applied to
			// created.
			if (inputJSON.has("closed") && !inputJSON.isNull("closed"))
				closed = inputJSON.getString("closed");
			if (inputJSON.has("created") && !inputJSON.isNull("created")) {
				try {
					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
					// Replacing T with a space and dropping Z makes the server text fit the
					// pattern; the parse uses the device's default zone, and a ParseException is
					// caught here, so only created stays null.
					Date date = formatter.parse(inputJSON.getString("created").replace("T", " ").replace("Z", ""));
					// The wall-clock time is shifted by the device zone's offset at that time,
					// daylight saving included: 10:00:00 at one hour becomes 11:00:00.
					Date localDate = new Date(date.getTime() + tz.getOffset(date.getTime()));
					created = formatter.format(localDate);
				} catch (ParseException e) { e.printStackTrace(); }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CFReservation() {}
	
	@Override
	public CFReservation clone() {
		CFReservation object = new CFReservation();
		try {
			object.id = id;
			object.refWallet = refWallet;
			object.labelWallet = labelWallet;
			object.domesticAmount = domesticAmount;
			object.domesticCurrency = domesticCurrency;
			object.foreignAmount = foreignAmount;
			object.foreignCurrency = foreignCurrency;
			object.forexRate = forexRate;
			object.reference = reference;
			object.created = created;
			object.closed = closed;
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
	
	// Return reservation model class JSONObject data.
	public JSONObject getJSONObject() {
		// A ParseException on a malformed amount string is caught below, leaving only the keys put
		// before it.
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("ref_wallet", refWallet);
			object.put("label_wallet", labelWallet);
			// The display amounts go back to the server's scaled integers that the constructor reads.
			NumberFormat formatter = new DecimalFormat("#0.00");
			// Parsing uses the same pattern and locale as the constructor, so "2.50" becomes
			// 250000000; digits beyond the second decimal were lost when formatting, so 123456789
			// comes back as 123000000.
			object.put("domestic_amount", domesticAmount != null ? Math.round(formatter.parse(domesticAmount).doubleValue() * 100000000.0) : null);
			object.put("domestic_currency", domesticCurrency);
			object.put("foreign_amount", foreignAmount != null ? Math.round(formatter.parse(foreignAmount).doubleValue() * 100000000.0) : null);
			object.put("foreign_currency", foreignCurrency);
			object.put("forex_rate", forexRate);
			object.put("reference", reference);
			object.put("created", created);
			object.put("closed", closed);
		} catch (Exception e) { e.printStackTrace(); }
		return object;
	}
}
