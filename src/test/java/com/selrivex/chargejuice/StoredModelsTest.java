package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import LanlaVio.CFFilter;
import LanlaVio.CFWallet;
import MelbeTix.MelbeTix_2;
import SolroVan.LPOAuthCredential;

/** The rules that shared links and logins rest on, and what the app keeps in preferences. */
public class StoredModelsTest extends AppTestBase {
    @Test
    public void sharedLinkQueryIsParsed() {
        MelbeTix_2 link = new MelbeTix_2("https://evstation.example/location?loc=L7&loc=L9&empty=&a=b=c");
        assertEquals("L7", link.getValueForName("loc"));
        assertNull(link.getValueForName("empty"));
        assertEquals("b", link.getValueForName("a"));
        assertNull(new MelbeTix_2("https://evstation.example/location").getValueForName("loc"));
        assertNull(new MelbeTix_2("?loc=L7").getValueForName("loc"));
    }

    @Test
    public void credentialExpiresAndSurvivesBeingStored() {
        LPOAuthCredential credential = new LPOAuthCredential("access", "bearer");
        assertTrue(credential.isExpired());
        credential.setRefreshToken("refresh", System.currentTimeMillis() / 1000 + 3600);
        assertFalse(credential.isExpired());

        LPSharedManager.sharedManager().storeCredential(credential);
        LPOAuthCredential stored = LPSharedManager.sharedManager().getStoredCredential();
        assertEquals("access", stored.accessToken);
        assertEquals("refresh", stored.refreshToken);
        assertEquals("bearer", stored.tokenType);
        assertEquals(credential.expiration, stored.expiration);
        assertFalse(stored.isExpired());
    }

    @Test
    public void walletsAndFiltersReadBackAsSaved() throws Exception {
        LPSharedManager manager = LPSharedManager.sharedManager();
        CFWallet wallet = new CFWallet(new JSONObject("{\"id\":\"W1\",\"label\":\"Main\",\"amount\":5015000000,\"currency\":\"EUR\",\"default\":true}"));
        manager.saveWallets(new ArrayList<>(Arrays.asList(wallet)));
        manager.loadWallets();
        CFWallet read = manager.wallets.get(0);
        assertEquals("W1", read.id);
        assertEquals("Main", read.label);
        assertEquals(50.15, read.amount, 1e-9);
        assertEquals("EUR", read.currency);
        assertTrue(read.defolt);

        CFFilter filter = new CFFilter(new JSONObject("{\"title\":\"Payments\",\"data\":{\"Free\":\"free\",\"Card\":\"card\",\"App\":\"app\"}}"));
        manager.saveFilter("payments", filter);
        CFFilter readFilter = manager.getFilter("payments");
        assertEquals("Payments", readFilter.title);
        assertEquals(Arrays.asList("Free", "Card", "App"), new ArrayList<>(readFilter.data.keySet()));
        assertEquals("card", readFilter.data.get("Card"));
    }
}
