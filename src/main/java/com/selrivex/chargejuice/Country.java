/*
 * Holds a country's name, ISO code and dial prefix plus a phone number, and every field starts as
 * an empty string rather than null.
 */
package com.selrivex.chargejuice;

public class Country {

	public String mCountryName;
	public String mCountryIso;
	public String mDialPrefix;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// phone number
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public String mPhoneNumber;

	public Country() {
		
		this.mCountryName = "";
		this.mCountryIso = "";
		this.mDialPrefix = "";
		this.mPhoneNumber = "";
	}
}
