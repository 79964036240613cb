/*
 * Plain model checks with no screen involved. They cover query parsing of shared links, credential
 * expiry, and credential and wallet storage through LPSharedManager. They also check JSON round
 * trips, copies and conversion of server timestamps into the device's zone. Values are written,
 * read back through the same manager or constructor, and compared field by field.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import LanlaVio.CFComment;
import LanlaVio.CFFilter;
import LanlaVio.CFInvite;
import LanlaVio.CFLocation;
import LanlaVio.CFPriceList;
import LanlaVio.CFReservation;
import LanlaVio.CFSession;
import LanlaVio.CFStatus;
import LanlaVio.CFWallet;
import MelbeTix.MelbeTix_2;
import SolroVan.LPOAuthCredential;

/** The rules that shared links and logins rest on, and what the app keeps in preferences. */
public class StoredModelsTest extends AppTestBase {
    @Test
    public void sharedLinkQueryIsParsed() {
        MelbeTix_2 link = new MelbeTix_2("https://evstation.example/location?loc=L7&loc=L9&empty=&a=b=c");
        // With "loc" given twice, the first value, L7, is returned.
        assertEquals("L7", link.getValueForName("loc"));
        // A name with an empty value gives null, not an empty string.
        assertNull(link.getValueForName("empty"));
        // For "a=b=c" the value stops at the second "=", so it reads "b".
        assertEquals("b", link.getValueForName("a"));
        assertNull(new MelbeTix_2("https://evstation.example/location").getValueForName("loc"));
        // A URL without a query, and a bare query string, both give null.
        assertNull(new MelbeTix_2("?loc=L7").getValueForName("loc"));
    }

    @Test
    public void credentialExpiresAndSurvivesBeingStored() {
        LPOAuthCredential credential = new LPOAuthCredential("access", "bearer");
        // A credential without a refresh token and expiration counts as expired.
        assertTrue(credential.isExpired());
        // The expiration is in seconds: the current milliseconds divided by 1000, plus 3600 for
        // one hour ahead.
        credential.setRefreshToken("refresh", System.currentTimeMillis() / 1000 + 3600);
        assertFalse(credential.isExpired());

        LPSharedManager.sharedManager().storeCredential(credential);
        LPOAuthCredential stored = LPSharedManager.sharedManager().getStoredCredential();
        assertEquals("access", stored.accessToken);
        assertEquals("refresh", stored.refreshToken);
        assertEquals("bearer", stored.tokenType);
        // The stored expiration is compared exactly, so it must survive preferences without
        // rounding.
        assertEquals(credential.expiration, stored.expiration);
        assertFalse(stored.isExpired());
    }

    @Test
    public void walletsAndFiltersReadBackAsSaved() throws Exception {
        LPSharedManager manager = LPSharedManager.sharedManager();
        // The stored integer 5015000000 must read back as 50.15, a factor of 10^8.
        CFWallet wallet = new CFWallet(new JSONObject("{\"id\":\"W1\",\"label\":\"Main\",\"amount\":5015000000,\"currency\":\"EUR\",\"default\":true}"));
        manager.saveWallets(new ArrayList<>(Arrays.asList(wallet)));
        manager.loadWallets();
        CFWallet read = manager.wallets.get(0);
        assertEquals("W1", read.id);
        assertEquals("Main", read.label);
        assertEquals(50.15, read.amount, 1e-9);
        assertEquals("EUR", read.currency);
        // The JSON key "default" maps to the field defolt.
        assertTrue(read.defolt);

        CFFilter filter = new CFFilter(new JSONObject("{\"title\":\"Payments\",\"data\":{\"Free\":\"free\",\"Card\":\"card\",\"App\":\"app\"}}"));
        manager.saveFilter("payments", filter);
        CFFilter readFilter = manager.getFilter("payments");
        assertEquals("Payments", readFilter.title);
        // The filter's keys keep their JSON order through save and load.
        assertEquals(Arrays.asList("Free", "Card", "App"), new ArrayList<>(readFilter.data.keySet()));
        assertEquals("card", readFilter.data.get("Card"));
    }

    @Test
    public void modelsReadBackWhatTheyWrite() throws Exception {
        JSONObject user = new JSONObject("{\"id\":\"U1\",\"name\":\"Jane Doe\"}");
        CFComment comment = new CFComment(new JSONObject().put("id", "C1").put("user", user));
        // The comment is serialized, reparsed and rebuilt, and its nested user keeps the name.
        assertEquals("Jane Doe", new CFComment(new JSONObject(comment.getJSONObject().toString())).user.name);
        CFInvite invite = new CFInvite(new JSONObject().put("token", "T1").put("user", user));
        assertEquals("Jane Doe", new CFInvite(new JSONObject(invite.getJSONObject().toString())).user.name);

        CFPriceList prices = new CFPriceList(new JSONObject("{\"data\":{\"tariff_id\":\"T1\",\"currency\":\"EUR\",\"pricelist\":[{\"title\":\"kWh\",\"price\":\"0.30\"}]}}"));
        CFPriceList readPrices = new CFPriceList(prices.getJSONObject());
        // The price list's tariff, currency and first price all survive a round trip through
        // getJSONObject.
        assertEquals("T1 EUR 0.30", readPrices.tariffId + " " + readPrices.currency + " " + readPrices.priceList.get(0).price);

        CFReservation reservation = new CFReservation(new JSONObject("{\"domestic_amount\":250000000,\"foreign_amount\":275000000}"));
        CFReservation readReservation = new CFReservation(reservation.getJSONObject());
        // Both amounts are joined into one string, so a single assertion compares them before and
        // after the round trip.
        assertEquals(reservation.domesticAmount + " " + reservation.foreignAmount, readReservation.domesticAmount + " " + readReservation.foreignAmount);
    }

    @Test
    public void copiesKeepEveryField() throws Exception {
        // The status count of 3 survives clone.
        assertEquals(3, new CFStatus("Occupied", 3).clone().statusCount);
        CFLocation location = new CFLocation(new JSONObject("{\"id\":\"L1\",\"max_power\":50,\"status\":{\"label\":\"Charging\",\"value\":1000}}"));
        location.distance = 1.5f;
        CFLocation copy = location.clone();
        // max_power 50 reads as the float 50.0, the status label becomes statusString, and
        // distance, set after construction, survives clone.
        assertEquals("50.0 Charging 1.5", copy.power + " " + copy.statusString + " " + copy.distance);
    }

    @Test
    public void timesShowInTheDeviceZoneWithDaylightSaving() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to Vienna and restored in finally, so later tests keep the
        // original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            JSONObject summer = new JSONObject().put("created", "2024-07-01T10:00:00Z").put("ts", "2024-07-01T10:00:00Z")
                    .put("start_datetime", "2024-07-01T10:00:00Z");
            // 10:00 UTC in July shows as 12:00 in Vienna's summer time, UTC+2, with the month and
            // day written without leading zeros.
            assertEquals("2024-7-1 12:00:00", new CFComment(summer).created);
            assertEquals("2024-7-1 12:00:00", new CFReservation(summer).created);
            assertEquals("2024-7-1 12:00:00", new CFInvite(summer).ts);
            assertEquals("2024-7-1 12:00:00", new CFSession(summer).startDatetime);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
