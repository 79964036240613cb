/*
 * Holds an OAuth token set: an access token, a refresh token, a token type and an expiry time in
 * seconds. It converts to and from a JSONObject using the same four keys, so the output of
 * getJSONObject can be read back by the JSON constructor. isExpired compares the current time in
 * seconds with expiration.
 */
package SolroVan;

import org.json.JSONException;
import org.json.JSONObject;

public class LPOAuthCredential {
    public String accessToken = null;
    public String refreshToken = null;
    public String tokenType = null;

    /**
     * An absolute time in seconds since the Unix epoch, not a lifetime. The default of 0 makes
     * isExpired return true at any current time.
     */
    public long expiration = 0;

    public LPOAuthCredential() {
    }

    public LPOAuthCredential(String aToken, String type) {
        accessToken = aToken;
        tokenType = type;
    }

    public LPOAuthCredential(JSONObject jsonObject) {
        try {
            // A key that is missing or holds JSON null leaves its field at the default. A
            // JSONException stops the remaining reads, but fields already read stay set.
            if (jsonObject.has("accessToken") && !jsonObject.isNull("accessToken"))
                accessToken = jsonObject.getString("accessToken");
            if (jsonObject.has("refreshToken") && !jsonObject.isNull("refreshToken"))
                refreshToken = jsonObject.getString("refreshToken");
            if (jsonObject.has("tokenType") && !jsonObject.isNull("tokenType"))
                tokenType = jsonObject.getString("tokenType");
            if (jsonObject.has("expiration") && !jsonObject.isNull("expiration"))
                expiration = jsonObject.getLong("expiration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isExpired() {
        // Divides by 1000 to get seconds, matching expiration. With expiration 1000, a clock of
        // 1000500 ms gives 1000, which is not yet expired; 1001000 ms gives 1001, which is.
        long timestamp = System.currentTimeMillis() / 1000;
        return (timestamp > expiration);
    }

    /**
     * expiration must be absolute seconds; the caller adds the lifetime to the current time.
     */
    public void setRefreshToken(String token, long expiration) {
        this.refreshToken = token;
        this.expiration = expiration;
    }

    // Clones a Credential
    @Override
    public LPOAuthCredential clone() {
        // A field-by-field copy. The new credential shares the same String objects.
        LPOAuthCredential newCred = new LPOAuthCredential();

        try {
            newCred.accessToken = accessToken;
            newCred.refreshToken = refreshToken;
            newCred.tokenType = tokenType;
            newCred.expiration = expiration;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newCred;
    }

    public JSONObject getJSONObject() {
        JSONObject jobj = new JSONObject();

        try {
            // org.json's put removes the key when the value is null, so null fields are left out.
            // The JSON constructor then leaves them null again.
            jobj.put("accessToken", accessToken);
            jobj.put("refreshToken", refreshToken);
            jobj.put("tokenType", tokenType);
            jobj.put("expiration", expiration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobj;
    }
}
