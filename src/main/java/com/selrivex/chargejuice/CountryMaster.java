package com.selrivex.chargejuice;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries a phone number can be entered for: every region libphonenumber supports, with its
 * name in the default locale, its upper-case ISO code and its dial prefix digits, sorted by name.
 * One instance holds one list, so positions and objects stay the same between calls.
 */
public class CountryMaster {

    private static CountryMaster instance;

    private Context context;
    private ArrayList<Country> countries = new ArrayList<Country>();

    public static synchronized CountryMaster getInstance(Context context) {
        if (instance == null) {
            instance = new CountryMaster(context.getApplicationContext());
        }
        return instance;
    }

    private CountryMaster(Context context) {
        this.context = context;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneUtil.getSupportedRegions()) {
            Country country = new Country();
            country.mCountryIso = region.toUpperCase(Locale.ENGLISH);
            country.mCountryName = new Locale("", country.mCountryIso).getDisplayCountry();
            country.mDialPrefix = String.valueOf(phoneUtil.getCountryCodeForRegion(region));
            countries.add(country);
        }

        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                int result = collator.compare(c1.mCountryName, c2.mCountryName);
                return result != 0 ? result : c1.mCountryIso.compareTo(c2.mCountryIso);
            }
        });
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    /**
     * The device's country: the network's, else the SIM's, else the default locale's, else the
     * system locale's; the first one that is in the list, upper-cased. Null when none is.
     */
    public String getDefaultCountryIso() {
        ArrayList<String> candidates = new ArrayList<String>();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                candidates.add(telephonyManager.getNetworkCountryIso());
                candidates.add(telephonyManager.getSimCountryIso());
            }
        } catch (Exception e) { e.printStackTrace(); }
        candidates.add(Locale.getDefault().getCountry());
        candidates.add(Resources.getSystem().getConfiguration().locale.getCountry());

        for (String iso : candidates) {
            if (iso != null && iso.length() > 0 && getCountryByIso(iso) != null) {
                return iso.toUpperCase(Locale.ENGLISH);
            }
        }
        return null;
    }

    // Returns the Country object held in the list, so callers can find it with indexOf.
    public Country getCountryByIso(String iso) {
        if (iso == null) return null;
        for (Country country : countries) {
            if (country.mCountryIso.equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    public Country getCountryByPosition(int position) {
        if (position < 0 || position >= countries.size()) return null;
        return countries.get(position);
    }
}
