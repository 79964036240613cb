/*
 * Obtains OAuth 2 tokens by POSTing a JSON body to a token URL on an Android background thread,
 * then hands the result to an OAuthListener. The password and refresh-token methods build the
 * grant parameters. authenticateWithJSONParameters adds the client ID and secret and starts a
 * TokenRequestTask. Its doInBackground sends the request through the shared HttpClient, and its
 * onPostExecute parses the reply into an LPOAuthCredential or reports a failure. A Wrapper carries
 * the body, any error and the listener between those two steps.
 */
package SolroVan;

import android.content.Context;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.LaxRedirectStrategy;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SolroVan_2
{
	private String TAG = "LPOAuth2Client";
    /**
     * Built once in the constructor and reused for every request of this instance.
     */
    public HttpClient client = null;

    public String clientID = null;
    public String secret = null;

    public Context context = null;

    /**
     * grant_type values sent in the request body.
     */
    final public static String LPOAuthPasswordCredentialsGrantType = "password";
    final public static String LPOAuthRefreshGrantType = "refresh_token";

    public SolroVan_2(Context con, String cid, String sec)
    {
            // Build the client
        client =
            HttpClientBuilder.create()
                .addInterceptorFirst(
                    new HttpRequestInterceptor()
                    {
                        // Added first, so any Content-Length header is stripped before the
                        // client's own content handling sets the length from the entity.
                        @Override public void process(HttpRequest request, HttpContext context)
                                        throws HttpException, IOException {
                            request.removeHeaders("Content-Length");
                        }
                    })
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();

        context = con;

        clientID = cid;
        secret = sec;
    }

    public SolroVan_2(String cid, String sec)
    {
        // Leaves context null.
        this(null, cid, sec);
    }

    /**
     * org.json's put rejects only null names and non-finite numbers, so these string puts do not
     * throw. A null username, password or scope simply drops that key from the body.
     */
    public void authenticateWithAccountJSON(String URL, String username, String password, String scopes, OAuthListener responseHandler)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("username", username);
            params.put("password", password);
            params.put("scope", scopes);
            params.put("grant_type", LPOAuthPasswordCredentialsGrantType);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if (responseHandler != null)
            {
                responseHandler.failure(e);
            }
        }

        authenticateWithJSONParameters(URL, params, responseHandler);
    }

    /**
     * Sends a refresh_token grant to the same token endpoint. The listener receives a new
     * credential just as it does for a password login.
     */
    public void authenticateWithRefreshTokenJSON(String URL, String refreshToken, OAuthListener responseHandler)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("refresh_token", refreshToken);
            params.put("grant_type", LPOAuthRefreshGrantType);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if (responseHandler != null)
            {
                responseHandler.failure(e);
            }
        }

        authenticateWithJSONParameters(URL, params, responseHandler);
    }

    public void authenticateWithJSONParameters(String URL, JSONObject params, final OAuthListener responseHandler)
    {
        // Returns without calling the listener, so a null URL or params gives no callback at all.
        if (params == null || URL == null)
            return;

        try
        {
            // The client credentials travel in the JSON body, not in a header. They are written
            // into the caller's params object itself.
            params.put("client_id", clientID);
            params.put("client_secret", secret);

            // The argument order must match the indices read in doInBackground. Android requires
            // execute to be called on the main thread.
            new TokenRequestTask().execute(URL, params.toString(), responseHandler);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if (responseHandler != null)
            {
                responseHandler.failure(e);
            }
        }
    }

    private class TokenRequestTask extends AsyncTask<Object, Void, Wrapper> {

        @Override
        protected Wrapper doInBackground(Object... param)
        {
            Wrapper wrapper = null;

            // 0: URL
            // 1: params
            // 2: handler

            try {
                HttpPost httpPost = new HttpPost((String)param[0]);
                // The request body is the JSON text encoded as UTF-8.
                httpPost.setEntity(new StringEntity((String)param[1], "UTF-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Create a response handler
                ResponseHandler<String> responseHandler = new ResponseHandler<String>()
                {
                    @Override
                    public String handleResponse(
                            final HttpResponse response) throws IOException {
                        // The HTTP status is never checked, so an error reply's body also reaches
                        // onPostExecute, where error_description is looked for.
                        HttpEntity entity = response.getEntity();
                        return entity != null ? EntityUtils.toString(entity) : null;
                    }

                };

                // On an IOException the Wrapper carries the exception instead, and onPostExecute
                // reports it through failure.
                String responseBody = client.execute(httpPost, responseHandler);

                wrapper = new Wrapper();
                wrapper.response = responseBody;
                wrapper.responseHandler = (OAuthListener)param[2];

            } catch (IOException e) {
                e.printStackTrace();
                wrapper = new Wrapper();
                wrapper.error = e;
                wrapper.responseHandler = (OAuthListener)param[2];
            }

            // Both branches create a Wrapper, so onPostExecute can read w without a null check.
            return wrapper;
        }

        @Override
        protected void onPostExecute(Wrapper w)
        {
            // The request failed (no connection, a timeout): the listener hears why
            if (w.error != null)
            {
                if (w.responseHandler != null)
                {
                    w.responseHandler.failure(w.error);
                }
                return;
            }

            try
            {
                // A reply with no entity ends here, and neither success nor failure is called.
                if (w.response != null)
                {
                    JSONObject response = new JSONObject(w.response);
                    // A reply such as {"error":"invalid_grant","error_description":"..."} is
                    // reported as failure with that description. A reply with only "error" falls
                    // through, and the missing refresh_token then throws, which reaches failure
                    // through the catch.
                    if (response.has("error_description"))
                    {
                        if (w.responseHandler != null)
                        {
                            w.responseHandler.failure(new Throwable(response.getString("error_description")));
                        }
                    }
                    else
                    {
                        // getString throws JSONException when refresh_token, access_token,
                        // token_type or expires_in is missing, so a success reply must contain all
                        // four.
                        String refreshToken = response.getString("refresh_token");

                        LPOAuthCredential creds =
                                new LPOAuthCredential(response.getString("access_token"), response.getString("token_type"));

                        // Converts the relative expires_in into an absolute time. At clock 1000 s,
                        // expires_in 3600 gives 4600. An expires_in of 0 or less leaves 0, which
                        // isExpired treats as already expired.
                        long timestamp = System.currentTimeMillis() / 1000;
                        long expiration = 0;
                        long expires = response.getLong("expires_in");
                        if (expires > 0)
                            expiration = timestamp + expires;

                        creds.setRefreshToken(refreshToken, expiration);

                        if (w.responseHandler != null)
                        {
                            w.responseHandler.success(creds);
                        }
                    }
                }

            }
            catch (JSONException e)
            {
                // Reached on a body that is not JSON or lacks a required field. The listener
                // receives the JSONException.
                e.printStackTrace();
                if (w.responseHandler != null)
                {
                    w.responseHandler.failure(e);
                }
            }
        }
    }

    /**
     * Carries the body, or the request's exception, and listener from the background thread to
     * onPostExecute.
     */
    public class Wrapper
    {
        public String response;
        public IOException error;
        public OAuthListener responseHandler;
    }

    /**
     * onPostExecute calls these on the main thread. The authenticate methods call failure
     * directly, on the caller's thread, when building the parameters throws.
     */
    public interface OAuthListener {
        void success(LPOAuthCredential credential);
        void failure(Throwable error);
    }
}
