/*
 * Wraps the charging service's REST API. Most public methods build a fresh AsyncHttpClient with
 * newClient, add headers, send one asynchronous request and report the outcome through the small
 * listener interface declared just above them. Each URL is the base chosen by the static
 * stagingEnabled flag, then the "v2/" version segment, then a path constant, some of them filled
 * in with String.format. Callers set context, which is handed to each request and to SolroVan_2,
 * and may set languageCode, which becomes the Accept-Language header; the User-Agent adds
 * LPSharedManager.versionName. Replies are parsed with org.json into CF* model objects, and a few
 * calls read filter lists from LPSharedManager or write results back into it.
 */
package LanlaVio;

import SolroVan.SolroVan_2;
import SolroVan.LPOAuthCredential;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selrivex.chargejuice.LPSharedManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanlaVio_2 {
    /**
     * Log tag for the Log.d calls that print query parameters, request paths and raw reply bodies
     * in several methods below.
     */
    private String TAG = "LanlaVio";
    public static final String GDC_PROJECT_ID = "YOUR_GDC_PROJECT_ID";

    public static final String ChargeFunctionsShareURL = "https://evstation.example/";
    /**
     * Production base URL. When the JVM system property "chargejuice.api.url" is set, its value
     * replaces the default. Requests append ChargeFunctionsApiVersion and a path to the base, so
     * ChargeFunctionsLocationsPath resolves to <base>v2/map/.
     */
    public static final String ChargeFunctionsApiURL = System.getProperty("chargejuice.api.url", "https://api.evstation.example/");
    /**
     * Staging base URL, used instead of ChargeFunctionsApiURL while stagingEnabled is true. It
     * reads the same system property, so once that property is set both constants hold the same
     * value and the flag chooses between two equal strings.
     */
    public static final String ChargeFunctionsStagingURL = System.getProperty("chargejuice.api.url", "https://api-staging.evstation.example/");
    /**
     * Static, so it switches the host for every instance at once. Each method reads it only when
     * it builds its request URL, so flipping it affects requests started afterwards and not ones
     * already sent.
     */
    public static boolean stagingEnabled = false;
    /**
     * Version segment placed between the base URL and each path. Because it ends with a slash, the
     * path constants are written without a leading one. ChargeFunctionsAssetsPricePath starts with
     * "/", so its URL contains "v2//assets/...".
     */
    public static final String ChargeFunctionsApiVersion = "v2/";
    public static final String ChargeFunctionsTokenPath = "oauth2/token";
    public static final String ChargeFunctionsResetPasswordPath = "users/passwordreset";
    public static final String ChargeFunctionsNewUserPath = "users/create";
    public static final String ChargeFunctionsLocationsPath = "map/";
    /**
     * Templates containing %s take an ID through String.format:
     * String.format(ChargeFunctionsLocationPath, "L42") gives "map/L42". The ID is inserted
     * verbatim with no URL encoding, so a space or slash in it becomes part of the path as is.
     */
    public static final String ChargeFunctionsLocationPath = "map/%s";
    public static final String ChargeFunctionsWalletsPath = "wallets";
    public static final String ChargeFunctionsWalletPath = "wallets/%s";
    public static final String ChargeFunctionsTransactionsPath = "transactions";
    public static final String ChargeFunctionsFriendsPath = "users/me/friends";
    public static final String ChargeFunctionsUsersMeAvatar = "users/me/avatar";
    public static final String ChargeFunctionsGetUserIDWithAccessTokenPath = "users/me";
    public static final String ChargeFunctionsFavoriteLocationPath = "favorite/%s";
    public static final String ChargeFunctionsFavoriteLocationsPath = "favorite";
    public static final String ChargeFunctionsSessionsPath = "sessions";
    public static final String ChargeFunctionsSessionPath = "sessions/%s";
    /**
     * Takes a string equipment ID and an integer connector number. getAssetsPrice with "EQ7" and 2
     * produces "/assets/price/equipment/EQ7/connector/2". The %d slot requires an integral
     * argument; a String there throws IllegalFormatConversionException.
     */
    public static final String ChargeFunctionsAssetsPricePath = "/assets/price/equipment/%s/connector/%d";
    public static final String ChargeFunctionsReservationsPath = "reservations";
    public static final String ChargeFunctionsUpdateUserPath = "users/%s";
    public static final String ChargeFunctionsPaymentsTokenPath = "payments/token";
    public static final String ChargeFunctionsVerificationMobilePath = "verification/mobile";
    public static final String ChargeFunctionsLocationCheckinPath = "locations/%s/checkin";
    public static final String ChargeFunctionsPaymentsMethodsPath = "payments/methods";
    public static final String ChargeFunctionsInvitesPath = "invites/";
    public static final String ChargeFunctionsInvitesManagePath = "invites/%s";
    public static final String ChargeFunctionsInviteRegistrationPath = "invites/registration";
    public static final String ChargeFunctionsDevicesPath = "users/me/devices";
    public static final String ChargeFunctionsUserChangePasswordPath = "users/changepassword";
    public static final String ChargeFunctionsContactSearchPath = "contacts/search";
    public static final String ChargeFunctionsPartnersInfoPath = "partners/info/%s";

    public static final String ChargeFunctionsLocationsCommentPath = "locations/%s/comment";
    public static final String ChargeFunctionsLocationsReportPath = "locations/%s/report";
    public static final String ChargeFunctionsLocationsReportStatusPath = "locations/reportstatus";
    public static final String ChargeFunctionsKeytablesPath = "map/keytables";
    public static final String ChargeFunctionsContactUsPath = "info/contactus";
    public static final String ChargeFunctionsInformationsPath = "information";
    public static final String ChargeFunctionsLayerPath = "layer/token";

    public static final String ChargeFunctionsLocationsChargingPath = "locations/%s/charging";

    /**
     * Passed together with clientSecret to SolroVan_2 by loadCredentialWithUser and
     * loadCredentialWithRefreshToken. No other method in this class sends them.
     */
    public static final String clientID = "YOUR_CLIENT_ID";
    public static final String clientSecret = "YOUR_CLIENT_SECRET";

    /**
     * Milliseconds: 60 * 1000 = 60000, one minute. newClient applies it to every client it builds,
     * and uploadAvatar applies it to its own client.
     */
    public static final int clientTimeout = 60*1000;

    /**
     * Prefix of the User-Agent header. Each request appends LPSharedManager.versionName at the
     * moment its headers are built, so version "3.2" yields " Android-CJ-3.2", leading space
     * included.
     */
    public static final String USER_AGENT = " Android-CJ-";

    // define AsyncHTTP object
    public AsyncHttpClient client = null;

    /**
     * Sent as Accept-Language by every request built here except the avatar upload; the two
     * credential calls send nothing themselves. It is read when each call builds its headers, so a
     * change affects only later calls.
     */
    public String languageCode = "en";

    // context passed to the HTTP and OAuth clients
    public Context context = null;

    /*** constructor ***/
    public LanlaVio_2() {
        // Every method starts a new client, as uploadAvatar does: the library adds a client's
        // headers when the request goes out on its own thread, so calls that shared one client
        // could send each other's headers.
        client = newClient();
    }

    /**
     * Returns a client with the shared timeout and the default SSL socket factory but no headers.
     * Each caller stores it in client and then adds its own headers before sending.
     */
    private AsyncHttpClient newClient() {
        AsyncHttpClient newClient = new AsyncHttpClient();
        newClient.setTimeout(clientTimeout);
        setSSLSocketForClient(newClient);
        return newClient;
    }

    /**
     * Public, so any AsyncHttpClient can be given the same factory. An exception from the call is
     * swallowed, and the client then keeps the factory it already had.
     */
    public void setSSLSocketForClient(AsyncHttpClient ahClient) {
        try {
            // default factory: system trust store and hostname verification
            ahClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        }catch(Exception e) {}
    }

    /*****************
     **** LAYER ******
     *****************/
    public interface CFLayerListener {
        /**
         * Receives the "token" string from the reply. Per call the listener hears either this or
         * failure, exactly once.
         */
        void successful(String token);
        void failure(Throwable error);
    }

    /**
     * Posts a JSON body holding nonce and user_id to layer/token and hands back the "token" field
     * of the JSON reply. With nonce "n1" and user_id "u9", the body carries "nonce":"n1" and
     * "user_id":"u9".
     */
    public void getLayerToken(String nonce, String user_id, String accessToken, final CFLayerListener responseHandler) {
        // define extended headers
        client = newClient();
        // The new client above carries no Authorization header or any other header from an
        // earlier call, so this request sends no token.
        client.addHeader("Accept-Language", languageCode);
        // The fresh client starts with no headers, so each method adds the same set again. A
        // header added here applies to every request this client sends, and it sends only this
        // one.
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject json = new JSONObject();
            json.put("nonce", nonce);
            json.put("user_id", user_id);
            // StringEntity(String) declares UnsupportedEncodingException, which is why the method
            // has the second outer catch. If building the body fails, the post below is never
            // reached and the listener gets the exception directly.
            StringEntity params = new StringEntity(json.toString());
            // Posting an entity sends the JSON string as the raw request body, and the fourth
            // argument sets the request's content type to application/json.
            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsLayerPath, params,"application/json",
                    new AsyncHttpResponseHandler() {
                        // The library calls onSuccess for 2xx status codes, and onFailure for
                        // other statuses and for transport errors such as a timeout.
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                // If the reply has no "token" string, getString throws
                                // JSONException, and the call ends in failure rather than
                                // successful.
                                String str = new String(bytes, "UTF-8");
                                // JSON Object
                                JSONObject json = new JSONObject(str);
                                if (responseHandler != null) {
                                    responseHandler.successful(json.getString("token"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (responseHandler != null) {
                                    responseHandler.failure(e);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                if (responseHandler != null) {
                                    responseHandler.failure(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            // The listener hears the failure once: from a catch, or below. No body
                            // comes with a network failure (no connection, a timeout).
                            try {
                                // A body that does not parse as a JSON object makes the
                                // constructor below throw. The listener then gets that
                                // JSONException instead of throwable. A timeout, for example,
                                // leaves "" here, so the listener sees the parse error. Only an
                                // error body that is a valid JSON object lets the library's
                                // throwable reach failure.
                                String str = new String(bytes != null ? bytes : new byte[0], "UTF-8");
                                // JSON Object
                                JSONObject json = new JSONObject(str);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (responseHandler != null) {
                                    responseHandler.failure(e);
                                }
                                return;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                if (responseHandler != null) {
                                    responseHandler.failure(e);
                                }
                                return;
                            }

                            if (responseHandler != null) {
                                responseHandler.failure(throwable);
                            }
                        }
                    });
        } catch (JSONException e) {
            // Reached only when building the request body throws. In that case no request was
            // sent.
            e.printStackTrace();
            if (responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (responseHandler != null) {
                responseHandler.failure(e);
            }

        }

    }

    /********************
     **** LOCATIONS *****
     ********************/
    public interface CFLocationsListener {
        /**
         * Used by loadLocationsForBounds and getFavoriteLocations. Both deliver the reply's
         * top-level JSON array as CFLocation objects, in the order of the reply.
         */
        void successful(ArrayList<CFLocation> locations);
        void failure(Throwable error);
    }

    /**
     * Builds a map query from the method's arguments and from the filter lists held statically in
     * LPSharedManager, then GETs map/ and parses a bare JSON array of locations. Null arguments
     * and null or empty filter lists are left out of the query. This request carries no
     * Authorization header.
     */
    public void loadLocationsForBounds(CFBounds bounds, String near, CFEquipment.CFAccess access, String search, int limit,  String accessToken, final CFLocationsListener responseHandler) {

        // define extended headers
        client = newClient();
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // params
        RequestParams params = new RequestParams();

        // bounds
        if (bounds != null) {
            // The default symbols follow the device locale, which may use a comma as the decimal
            // separator. Forcing '.' keeps the numbers from clashing with the commas that separate
            // the four coordinates.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            // Allows up to six decimals, rounded half-even, with trailing zeros dropped. For
            // example, 37.9838096 is written as "37.98381" and 23.7275391 as "23.727539".
            DecimalFormat df = new DecimalFormat("##.######");
            df.setDecimalFormatSymbols(otherSymbols);
            // Each corner is written longitude first, then latitude.
            String northwest = String.format("%s,%s", df.format(bounds.northwest.longitude), df.format(bounds.northwest.latitude));
            String southeast = String.format("%s,%s", df.format(bounds.southeast.longitude), df.format(bounds.southeast.latitude));
            // The northwest corner comes before the southeast one, so the parameter reads
            // lonNW,latNW,lonSE,latSE. For example, northwest (23.7, 38.1) and southeast (23.9,
            // 37.9) give bounds=23.7,38.1,23.9,37.9.
            String allBounds = String.format("%s,%s", northwest, southeast);
            params.put("bounds", allBounds);
        }

        // near
        if (near != null) {
            // Passed through as given; unlike bounds, near gets no number formatting.
            params.put("near",near);
        }

        //filters
        //Statuses
        if (LPSharedManager.filterStatus != null && LPSharedManager.filterStatus.size() > 0) {
            // TextUtils.join uses each element's toString, so a status list holding 1 and 3 is
            // sent as statuses=1,3. The list filters below follow the same pattern under their own
            // keys.
            String statusStr = TextUtils.join(",", LPSharedManager.filterStatus.toArray());
            params.put("statuses", statusStr);
        }

        //Sockets
        if (LPSharedManager.filterSocket != null && LPSharedManager.filterSocket.size() > 0) {
            String socketStr = TextUtils.join(",", LPSharedManager.filterSocket.toArray());
            params.put("sockets", socketStr);
        }

        //current types
        if (LPSharedManager.filterCurrentType != null && LPSharedManager.filterCurrentType.size() > 0) {
            String currentTypeStr = TextUtils.join(",", LPSharedManager.filterCurrentType.toArray());
            params.put("current_type", currentTypeStr);
        }

        //powers
        if (LPSharedManager.filterPower != null) {
            // Unlike the list filters, power is added whenever it is non-null, as a single value
            // with no emptiness check.
            params.put("power", LPSharedManager.filterPower);
        }

        //payments
        if (LPSharedManager.filterPayment != null && LPSharedManager.filterPayment.size() > 0) {
            String paymentsStr = TextUtils.join(",", LPSharedManager.filterPayment.toArray());
            params.put("payments", paymentsStr);
        }

        //filter Activation
        if (LPSharedManager.filterActivation != null && LPSharedManager.filterActivation.size() > 0) {
            String activationStr = TextUtils.join(",", LPSharedManager.filterActivation.toArray());
            params.put("activations", activationStr);
        }

        if (LPSharedManager.filterAccess != null && LPSharedManager.filterAccess.size() > 0) {
            String accessStr = TextUtils.join(",", LPSharedManager.filterAccess.toArray());
            params.put("access", accessStr);
        }
        // search
        if (search != null) {
            // Only null is checked, so an empty search string is still sent as an empty search
            // parameter.
            params.put("search", search);
        }

        // A negative limit leaves the parameter out, while 0 is still sent as limit=0.
        if (limit >= 0) {
            params.put("limit", limit);
        }

        // For a GET the library appends params to the URL as a query string, so all filters above
        // travel in <base>v2/map/?....
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsLocationsPath, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Passes the library's throwable unchanged; the error body is not read.
                if (responseHandler != null) {
                    responseHandler.failure(throwable);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String str = new String(bytes, "UTF-8");
                    // JSON Object
                    JSONArray jArray = new JSONArray(str);
                    // The JSONArray parse above needs a bare array at the top level. A top-level
                    // object throws JSONException and ends in failure. An empty array yields an
                    // empty list through successful.
                    ArrayList<CFLocation> locationsAry = new ArrayList<CFLocation>();
                    for (int iLocat = 0; iLocat < jArray.length(); iLocat++) {
                        // Each element must be a JSON object. getJSONObject throws on any other
                        // element, and the whole list is then dropped in favour of failure.
                        CFLocation cLoc = new CFLocation(jArray.getJSONObject(iLocat));
                        locationsAry.add(cLoc);
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(locationsAry);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });

    }

    /********************************
     **** GET FAVORITE LOCATIONS *****
     ********************************/

    public void getFavoriteLocations(String accessToken, final CFLocationsListener responseHandler) {
        // define extended headers
        client = newClient();
        // Unlike loadLocationsForBounds, this request carries the bearer token and no filter
        // parameters, and the reply is parsed the same way. String.format turns a null accessToken
        // into the header value "Bearer null".
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // This parameter is set on the underlying HttpClient of this call's client, so circular
        // redirects are allowed for this request.
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsFavoriteLocationsPath, null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (responseHandler != null) {
                    responseHandler.failure(throwable);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String str = new String(bytes, "UTF-8");
                    // Logs the whole reply body at debug level before parsing it.
                    Log.d(TAG, str);

                    // JSON Object
                    JSONArray jArray = new JSONArray(str);
                    ArrayList<CFLocation> locationsAry = new ArrayList<CFLocation>();
                    for (int iLocat = 0; iLocat < jArray.length(); iLocat++) {
                        CFLocation cLoc = new CFLocation(jArray.getJSONObject(iLocat));
                        locationsAry.add(cLoc);
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(locationsAry);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /***********************************
     **** ADD LOCATION TO FAVORITES *****
     ***********************************/
    public interface CFAddFavoriteLocationListener {
        /**
         * Errors arrive as plain message strings. addFavoriteLocation and removeFavoriteLocation
         * both use this listener.
         */
        void successful();
        void failure(String error);
    }

    /**
     * POSTs to favorite/<locationID>, with the ID only in the path and an empty RequestParams as
     * the body. removeFavoriteLocation DELETEs the same URL.
     */
    public void addFavoriteLocation(String locationID, String accessToken, final CFAddFavoriteLocationListener responseHandler) {
        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // The null headers argument adds nothing beyond the headers already set on the client.
        client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsFavoriteLocationPath, locationID), null, new RequestParams() , "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // On success the reply body is not read; the listener only learns that the call
                // worked.
                if(responseHandler != null) {
                    responseHandler.successful();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Error replies are read as {"error":{"message":...}}. A body of
                // {"error":{"message":"Already saved"}} reaches the listener as "Already saved".
                // If the body lacks either key, JSONException is thrown and its message is passed
                // instead.
                String str;
                JSONObject jsonObj;
                try {
                    str = new String(responseBody, "UTF-8");
                    jsonObj = new JSONObject(str);
                    if (responseHandler != null) {
                        responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e.getMessage());
                    }
                } catch (Exception e) {
                    // Also a null body: no reply came (no connection, a timeout).
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e.getMessage());
                    }
                }
            }
        });
    }

    /****************************************
     *** REMOVE LOCATION FROM  FAVORITES *****
     *****************************************/
    public void removeFavoriteLocation(String locationID, String accessToken, final CFAddFavoriteLocationListener responseHandler) {
        // define extended headers
        client = newClient();

        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // DELETE to favorite/<locationID>. Success and error handling match addFavoriteLocation,
        // including the string taken from error.message.
        client.delete(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsFavoriteLocationPath, locationID), null, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseHandler != null) {
                    responseHandler.successful();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String str;
                JSONObject jsonObj;
                try {
                    str = new String(responseBody, "UTF-8");
                    jsonObj = new JSONObject(str);
                    if (responseHandler != null) {
                        responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e.getMessage());
                    }
                } catch (Exception e) {
                    // Also a null body: no reply came (no connection, a timeout).
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e.getMessage());
                    }
                }
            }
        });
    }

    /****************************
     *** CHECK-IN AT LOCATION ***
     ****************************/

    public interface CFCheckInListener {
        void successful();
        void failure(String error);
    }

    /**
     * Posts a check-in with only the fields that hold a value. For the three ints, 0 means "not
     * given", and for the comment null does, so a real value of 0 cannot be sent. For example,
     * status 2, rate 0, comment null and minutes 15 send {"status":2,"minutes":15}.
     */
    public void checkInLocation(String locationID, int status, int rate, String comment, int minutes, String accessToken, final CFCheckInListener responseHandler) {
        // define extended headers
        client = newClient();


        client = newClient();
        // With a null accessToken the request goes out without any Authorization header, unlike
        // methods that format the token unconditionally.
        if(accessToken != null) {
            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);


        try {
            JSONObject jsonParams = new JSONObject();

            // params
            if(status != 0) {
                jsonParams.put("status", status);
            }

            if(rate != 0) {
                jsonParams.put("rate", rate);
            }

            if(comment != null) {
                jsonParams.put("comment", comment);
            }

            if(minutes != 0) {
                jsonParams.put("minutes", minutes);
            }

            // The comment is sent as UTF-8, as registerNewUser, updateUser and the text bodies
            // further down send theirs. This constructor declares UnsupportedEncodingException,
            // which is why this method has to catch it.
            StringEntity entity = new StringEntity(jsonParams.toString(), "application/json", "UTF-8");

            // Uses the same URL template that getCheckIn reads with a GET.
            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationCheckinPath, locationID), null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);
                        if (responseHandler != null) {
                            responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also a null body: no reply came (no connection, a timeout).
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /**********************************
     **** LoadCredentialWithUserJSON ***
     ***********************************/

    public interface CFCredentialListener {

        /**
         * Carries the LPOAuthCredential that SolroVan_2 produced on success, or the error
         * SolroVan_2 reported.
         */
        void successful(LPOAuthCredential credential);
        void failure(Throwable error);
    }


    /**
     * Gets a credential for the user's email and password by passing them, with clientID,
     * clientSecret and the token URL, to SolroVan_2. This class sends nothing itself and only
     * relays the two outcomes. user must be non-null, because its fields are read before any
     * request is made.
     */
    public void loadCredentialWithUser(CFUser user, final CFCredentialListener responseHandler) {

        // A new SolroVan_2 is built per call from this object's current context, so context has to
        // be set before calling.
        SolroVan_2 authClient = new SolroVan_2(this.context, clientID, clientSecret);
        // The URL resolves to <base>v2/oauth2/token. The fourth argument is passed as null.
        authClient.authenticateWithAccountJSON((stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsTokenPath, user.email, user.password, null, new SolroVan_2.OAuthListener() {
            @Override
            public void success(final LPOAuthCredential credential) {
                if (responseHandler != null) {
                    // The credential is forwarded unchanged; this wrapper does not store it
                    // anywhere.
                    responseHandler.successful(credential);
                }
            }

            @Override
            public void failure(Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }
        });
    }

    /*********************************
     ** LoadCredentialWithRefreshToken
     *******************************/
    public void loadCredentialWithRefreshToken(String refreshToken, final CFCredentialListener responseHandler) {

        // Same flow as loadCredentialWithUser, but it hands the refresh token to SolroVan_2's
        // refresh call instead of email and password. The listener gets the new credential or the
        // error.
        SolroVan_2 authClient = new SolroVan_2(this.context, clientID, clientSecret);

        authClient.authenticateWithRefreshTokenJSON((stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsTokenPath, refreshToken, new SolroVan_2.OAuthListener() {
            @Override
            public void success(final LPOAuthCredential credential) {
                if (responseHandler != null) {
                    responseHandler.successful(credential);
                }
            }

            @Override
            public void failure(Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }
        });
    }

    /***********************
     **** DEVICE TOKEN *****
     ***********************/
    public interface CFDeviceTokenListener {
        /**
         * Used by setDeviceToken and deleteDeviceToken. failure carries the library's throwable or
         * an exception thrown while the body was built.
         */
        void successful();
        void failure(Throwable error);
    }

    /**
     * POSTs {"type":"android","token":token} to users/me/devices. deleteDeviceToken removes the
     * entry by sending the same two values as query parameters.
     */
    public void setDeviceToken(String token, String accessToken, final CFDeviceTokenListener responseHandler) {
        // define extended headers
        client = newClient();

        if (accessToken != null) {
            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("type", "android");
            jsonParams.put("token", token);

            // StringEntity(String) declares UnsupportedEncodingException, which the second catch
            // handles.
            StringEntity entity = new StringEntity(jsonParams.toString());

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsDevicesPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Prints to standard output rather than through Log before forwarding the
                    // error.
                    System.out.println("onFailure");
                    if(responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**
     * The library's delete with RequestParams puts them in the URL's query string, so token and
     * type travel as query parameters on the DELETE.
     */
    public void deleteDeviceToken(String token, String accessToken, final CFDeviceTokenListener responseHandler) {
        // define extended headers
        client = newClient();

        if (accessToken != null) {
            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        rParams.put("token", token);
        rParams.put("type", "android");

        client.delete(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsDevicesPath, null, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseHandler != null) {
                    responseHandler.successful();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /***********************
     **** REGISTRATION *****
     ***********************/
    public interface CFRegisterUserListener {
        /**
         * Shared by registerNewUser and updateUser. Success yields a CFUser parsed from the reply.
         * Failure yields a message string, either the server's error.message or an exception's
         * message.
         */
        void successful(CFUser user);
        void failure(String error);
    }

    /**
     * POSTs the new account to users/create without an Authorization header and parses the reply
     * object into a CFUser. org.json removes a key whose value is null, so a null first name, for
     * example, is simply absent from the body.
     */
    public void registerNewUser(CFUser user, final CFRegisterUserListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("first_name", user.firstName);
            jsonParams.put("last_name", user.lastName);
            jsonParams.put("email", user.email);
            jsonParams.put("password", user.password);
            jsonParams.put("country", user.country);

            // mobile and code are sent together, and only when mobile is non-null and non-empty;
            // an empty string counts as no mobile.
            if(user.mobile != null && !user.mobile.equals("")) {
                jsonParams.put("mobile", user.mobile);
                jsonParams.put("code", user.code);
            }

            // public_profile goes out as the string "true" or "false" here, whereas updateUser
            // sends the number 1 or 0.
            jsonParams.put("public_profile", String.valueOf(user.publicProfile));
            jsonParams.put("account_confirm", true);

            // This two-argument constructor sets UTF-8 and declares no checked exception, so the
            // method catches only JSONException.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsNewUserPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);

                        // The listener receives a new CFUser built from the reply object, not the
                        // user that was passed in.
                        CFUser user = new CFUser(jsonObj);

                        if (responseHandler != null) {
                            responseHandler.successful(user);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);
                        if (responseHandler != null) {
                            responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also a null body: no reply came (no connection, a timeout).
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /*****************************
     **** VERIFY MOBILE SEND *****
     *****************************/
    public interface CFVerifyListener {
        /**
         * failure carries the reply's error.message or an exception's message; success carries
         * nothing.
         */
        void successful();
        void failure(String error);
    }

    /**
     * POSTs the user's email, country and mobile to verification/mobile, adding the bearer header
     * only for a non-null token. Only those three fields of user are read, and user must be
     * non-null.
     */
    public void verifyMobileSendCode(CFUser user, String accessToken, final CFVerifyListener responseHandler) {
        // define extended headers
        client = newClient();

        if (accessToken != null) {
            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("email", user.email);
            jsonParams.put("country", user.country);
            jsonParams.put("mobile", user.mobile);

            StringEntity entity = new StringEntity(jsonParams.toString());

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsVerificationMobilePath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);
                        if (responseHandler != null) {
                            responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also a null body: no reply came (no connection, a timeout).
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }


    }

    /**
     * Success gets the entries of the reply's "data" array as CFSession objects; the list may be
     * empty.
     */
    public interface CFSessionsListener{
        void successful(ArrayList<CFSession> sessions);
        void failure(Throwable error);
    }

    /**
     * GETs sessions. Each filter entry becomes a "filter:<key>" query parameter, and the sort is
     * fixed. For example, filters {status=ACTIVE}, limit "10" and offset "20" send
     * filter:status=ACTIVE, sort=-created, limit=10 and offset=20. The result is read from the
     * reply's "data" member.
     */
    public void getSessions(HashMap<String, String> filters, String[] order, String limit, String offset, String _accessToken, final CFSessionsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", _accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        //filters
        if (filters != null) {
            // HashMap iteration order is unspecified, so the filter parameters may appear in any
            // order in the query.
            Iterator<String> keySetIterator = filters.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                rParams.put("filter:"+key, filters.get(key));
            }
        }
        //sort
        rParams.put("sort", "-created");

        if(limit != null) {
            rParams.put("limit", limit);
        }

        if(offset != null) {
            rParams.put("offset", offset);
        }
        // Logs the assembled query parameters before the request is sent.
        Log.d(TAG, rParams.toString());
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsSessionsPath,  rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (responseHandler != null) {
                    responseHandler.failure(throwable);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String str = new String(bytes, "UTF-8");
                    Log.d(TAG, str);

                    // JSON Object
                    ArrayList<CFSession> sessionAry = new ArrayList<CFSession>();
                    JSONObject jObject = new JSONObject(str);
                    // A missing or null "data" member yields an empty list through successful
                    // rather than a failure.
                    if (jObject.has("data") && !jObject.isNull("data")) {
                        JSONArray jArray = (JSONArray) jObject.get("data");
                        for (int iSession = 0; iSession < jArray.length(); iSession++) {
                            CFSession cSession = new CFSession(jArray.getJSONObject(iSession));
                            sessionAry.add(cSession);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(sessionAry);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    public interface CFLocationListener {
        void successful(CFLocation location);
        void failure(Throwable error);
    }

    /**
     * GETs map/<locationID>, the single-location form of the map path, with the bearer header only
     * for a non-null token. The reply object is wrapped in one CFLocation.
     */
    public void getLocationWithLocationID(String locationID, String accessToken, final CFLocationListener responseHandler) {

        client = newClient();

        if (accessToken != null) {
            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationPath, locationID),  null, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if(responseHandler != null) {
                    responseHandler.failure(throwable);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String str = new String(bytes, "UTF-8");
                    Log.d(TAG, str);

                    // JSON Object
                    JSONObject jObject = new JSONObject(str);
                    // length() counts members, so a reply of {} gives 0 and calls failure with a
                    // null Throwable. Listeners have to accept null there.
                    if (jObject.length() > 0) {
                        CFLocation cLocationObj = new CFLocation(jObject);
                        if(responseHandler != null) {
                            responseHandler.successful(cLocationObj);
                        }
                    } else {
                        if(responseHandler != null) {
                            responseHandler.failure(null);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /**
     * Used by createSession and stopSession. Success carries a CFSession built from the whole
     * reply object; failure carries a message string.
     */
    public interface CFSessionCreateListener{
        void successful(CFSession session);
        void failure(String error);
    }

    /**
     * POSTs payment, equipment_id and connector_id to sessions and builds the CFSession from the
     * whole reply object, not from a "data" member as getSession does. A null _payment leaves the
     * payment key out of the body.
     */
    public void createSession(JSONObject _payment, String _equipmentID, int _connectorID, String accessToken, final CFSessionCreateListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("payment", _payment);
            jsonParams.put("equipment_id", _equipmentID);
            // connector_id goes out as a JSON number and equipment_id as a string: "EQ7" and 2
            // give "equipment_id":"EQ7","connector_id":2.
            jsonParams.put("connector_id", _connectorID);
            StringEntity entity = new StringEntity(jsonParams.toString());

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsSessionsPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        Log.d(TAG, responseStr);
                        wholeJSONObj = new JSONObject(responseStr);

                        CFSession responseObj = new CFSession(wholeJSONObj);
                        if (responseHandler != null) {
                            responseHandler.successful(responseObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        wholeJSONObj = new JSONObject(responseStr);
                        Log.d(TAG, wholeJSONObj.toString());

                        if (responseHandler != null) {
                            responseHandler.failure(wholeJSONObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also reached when no reply body came, because decoding a null array
                        // throws NullPointerException. The listener then gets that exception's
                        // message, which may be null.
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /**
     * Success carries a CFSession built from the reply's "data" member.
     */
    public interface CFSessionListener{
        void successful(CFSession session);
        void failure(Throwable error);
    }

    /**
     * GETs sessions/<_sessionID> and builds the CFSession from the reply's "data" member. A reply
     * without "data" throws JSONException, which reaches failure.
     */
    public void getSession(String _sessionID, String accessToken, final CFSessionListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsSessionPath, _sessionID), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr;
                JSONObject wholeJSONObj;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    wholeJSONObj = new JSONObject(responseStr);
                    CFSession sessionObj = new CFSession((JSONObject) wholeJSONObj.get("data"));
                    if (responseHandler != null) {
                        responseHandler.successful(sessionObj);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /**
     * PATCHes sessions/<_sessionID> with {"status":"COMPLETED"} and returns a CFSession built from
     * the whole reply object. Errors come back as strings, as in createSession.
     */
    public void stopSession(String _sessionID, String accessToken, final CFSessionCreateListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // set json data
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("status", "COMPLETED");

            StringEntity entity = new StringEntity(jsonParams.toString());

            // The null headers argument adds nothing beyond the client's headers. The library
            // sends the entity as the PATCH body.
            client.patch(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsSessionPath, _sessionID), null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        Log.d(TAG, responseStr);
                        wholeJSONObj = new JSONObject(responseStr);

                        CFSession sessionObj = new CFSession(wholeJSONObj);
                        if (responseHandler != null) {
                            responseHandler.successful(sessionObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        wholeJSONObj = new JSONObject(responseStr);
                        if (responseHandler != null) {
                            responseHandler.failure(wholeJSONObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }

                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /**
     * Success carries the CFPriceList built from the whole reply object.
     */
    public interface CFAssetsPriceListener {
        void successful(CFPriceList priceList);
        void failure(Throwable error);
    }

    /**
     * GETs the price list for one connector of one equipment item. Both IDs are filled into
     * ChargeFunctionsAssetsPricePath, and its %d requires connectorID to be an int.
     */
    public void getAssetsPrice(String equipmentID, int connectorID, String accessToken, final CFAssetsPriceListener responseHandler) {
        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // Logs only the versioned path, without the base URL.
        Log.d(TAG,ChargeFunctionsApiVersion + String.format(ChargeFunctionsAssetsPricePath, equipmentID, connectorID));
        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsAssetsPricePath, equipmentID, connectorID),  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String responseStr;
                try {
                    // The body is decoded only so it can be logged; afterwards the listener
                    // receives the library's error whatever the body held. Every Java platform
                    // must support UTF-8, so the catch below does not fire in practice.
                    responseStr = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                    Log.d(TAG, responseStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    Log.d(TAG, responseStr);
                    wholeJSONObj = new JSONObject(responseStr);

                    // The whole reply object, not a "data" member, is used to build the
                    // CFPriceList.
                    CFPriceList priceList = new CFPriceList(wholeJSONObj);
                    if (responseHandler != null) {
                        responseHandler.successful(priceList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

        });
    }

    /**
     * Success gets the entries of the reply's "data" array as CFTransaction objects; the list may
     * be empty.
     */
    public interface CFTransactionsListener{
        void successful(ArrayList<CFTransaction> transactions);
        void failure(Throwable error);
    }

    /**
     * Builds the same query as getSessions (filter:<key> parameters, sort=-created, optional limit
     * and offset), but against transactions. Entries of the reply's "data" array become
     * CFTransaction objects.
     */
    public void getTransactions(HashMap<String, String> filters, String[] order, String limit, String offset, String accessToken, final CFTransactionsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        //filters
        if (filters != null) {
            Iterator<String> keySetIterator = filters.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                rParams.put("filter:"+key, filters.get(key));
            }
        }
        //sort
        rParams.put("sort", "-created");
        if(limit != null) {
            rParams.put("limit", limit);
        }

        if(offset != null) {
            rParams.put("offset", offset);
        }
        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsTransactionsPath, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                JSONArray arrayJSON;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    ArrayList<CFTransaction> transactionsList = new ArrayList<CFTransaction>();
                    wholeJSONObj = new JSONObject(responseStr);
                    // If "data" is missing or null, successful receives an empty list.
                    if (wholeJSONObj.has("data") && !wholeJSONObj.isNull("data")) {
                        arrayJSON = (JSONArray) wholeJSONObj.get("data");
                        for (int i = 0; i < arrayJSON.length(); i++) {
                            CFTransaction transactionObj = new CFTransaction(arrayJSON.getJSONObject(i));
                            transactionsList.add(transactionObj);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(transactionsList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

        });
    }

    /**
     * Success gets the reply's "data" entries as CFReservation objects; the list may be empty.
     */
    public interface CFReservationsListener{
        void successful(ArrayList<CFReservation> reservations);
        void failure(Throwable error);
    }

    /**
     * Same query and reply handling as getTransactions, but against reservations, producing
     * CFReservation objects. The raw reply is logged before parsing.
     */
    public void getReservations(HashMap<String, String> filters, String[] order, String limit, String offset, String accessToken, final CFReservationsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        //filters
        if (filters != null) {
            Iterator<String> keySetIterator = filters.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                rParams.put("filter:"+key, filters.get(key));
            }
        }

        //sort
        rParams.put("sort", "-created");

        if(limit != null) {
            rParams.put("limit", limit);
        }

        if(offset != null) {
            rParams.put("offset", offset);
        }

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsReservationsPath, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                JSONArray arrayJSON;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    Log.d(TAG, responseStr);
                    ArrayList<CFReservation> reservationsList = new ArrayList<CFReservation>();
                    wholeJSONObj = new JSONObject(responseStr);
                    if(wholeJSONObj.has("data") && !wholeJSONObj.isNull("data")) {
                        arrayJSON = (JSONArray) wholeJSONObj.get("data");
                        for (int i = 0; i < arrayJSON.length(); i++) {
                            CFReservation reservationObj = new CFReservation(arrayJSON.getJSONObject(i));
                            reservationsList.add(reservationObj);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(reservationsList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

        });
    }

    /*************************************
     ********* WALLETS FUNCTIONS ***********
     *************************************/

    public interface CFWalletsListener{
        /**
         * Success gets the reply's "data" entries as CFWallet objects; the list may be empty.
         */
        void successful(ArrayList<CFWallet> wallets);
        void failure(Throwable error);
    }

    /**
     * Single-wallet result shared by getWallet, setDefaultWallet and addWalletFunds. Each of them
     * builds the CFWallet from the whole reply object.
     */
    public interface CFWalletListener{
        void successful(CFWallet wallet);
        void failure(Throwable error);
    }

    /**
     * Same query shape as getSessions, against wallets, but the fixed sort is "-is_default".
     * Entries of the reply's "data" array become CFWallet objects.
     */
    public void getWallets(HashMap<String, String> filters, String[] order, String limit, String offset, String accessToken, final CFWalletsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        //filters
        if (filters != null) {
            Iterator<String> keySetIterator = filters.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                rParams.put("filter:"+key, filters.get(key));
            }
        }

        //sort
        rParams.put("sort", "-is_default");

        if(limit != null) {
            rParams.put("limit", limit);
        }

        if(offset != null) {
            rParams.put("offset", offset);
        }

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsWalletsPath, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                JSONArray arrayJSON;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    ArrayList<CFWallet> walletsList = new ArrayList<CFWallet>();
                    wholeJSONObj = new JSONObject(responseStr);
                    if(wholeJSONObj.has("data") && !wholeJSONObj.isNull("data")) {
                        arrayJSON = (JSONArray) wholeJSONObj.get("data");
                        for (int i = 0; i < arrayJSON.length(); i++) {
                            CFWallet walletObj = new CFWallet(arrayJSON.getJSONObject(i));
                            walletsList.add(walletObj);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(walletsList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

        });
    }

    /**
     * GETs wallets/<walletID> and parses the reply object itself, not a "data" member.
     */
    public void getWallet(String walletID, String accessToken, final CFWalletListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsWalletPath, walletID), null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    wholeJSONObj = new JSONObject(responseStr);
                    CFWallet walletObj = new CFWallet(wholeJSONObj);
                    if (responseHandler != null) {
                        responseHandler.successful(walletObj);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

        });
    }

    /**
     * PATCHes wallets/<walletID> with {"default":true} and passes the wallet built from the reply
     * to successful.
     */
    public void setDefaultWallet(String walletID, String accessToken, final CFWalletListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // set json data
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("default", true);

            StringEntity entity = new StringEntity(jsonParams.toString());

            client.patch(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsWalletPath, walletID), null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        wholeJSONObj = new JSONObject(responseStr);
                        CFWallet walletObj = new CFWallet(wholeJSONObj);
                        if (responseHandler != null) {
                            responseHandler.successful(walletObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }

                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**
     * POSTs to wallets/<walletID>, the same URL getWallet reads, with a nested payment object.
     * Processor "braintree", token "tok", amount 5 and currency "EUR" give
     * {"payment":{"data":{"braintree":{"token":"tok"}},"processor":"braintree"},"amount":500000000,"currency":"EUR"}.
     */
    public void addWalletFunds(String walletID, String processor, String _paymentToken, long amount, String currency, String accessToken, final CFWalletListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // set json data
        try {
            JSONObject jsonPayment = new JSONObject();
            JSONObject jsonProcessor = new JSONObject();
            jsonProcessor.put("token", _paymentToken);
            JSONObject processors = new JSONObject();
            // The processor name itself is used as the key, so the token ends up at
            // payment.data.<processor>.token.
            processors.put(processor, jsonProcessor);
            jsonPayment.put("data", processors);
            jsonPayment.put("processor", processor);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("payment", jsonPayment);
            // amount is multiplied by 100000000 before it is sent, so 5 becomes 500000000. Any
            // amount above 92233720368 makes the long product wrap around.
            jsonParams.put("amount", amount * 100000000L);
            jsonParams.put("currency", currency);

            StringEntity entity = new StringEntity(jsonParams.toString());

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsWalletPath, walletID), null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        wholeJSONObj = new JSONObject(responseStr);
                        CFWallet walletObj = new CFWallet(wholeJSONObj);
                        if (responseHandler != null) {
                            responseHandler.successful(walletObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        String responseStr = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                    // Whatever the error body held, failure receives the library's throwable.
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /*************************************
     ***** PAYMENT TOKENIZATION FUNCTION ***
     *************************************/

    public interface CFPaymentsTokenListener{
        /**
         * Success carries the reply's "token" value as a string.
         */
        void successful(String processorToken);
        void failure(Throwable error);
    }

    /**
     * POSTs {"processor": processor} to payments/token and returns the reply's "token" value. A
     * reply without "token" throws JSONException, which reaches failure.
     */
    public void getPaymentsToken(String processor, String accessToken, final CFPaymentsTokenListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("processor", processor);

            StringEntity entity = new StringEntity(jsonParams.toString());
            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsPaymentsTokenPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        wholeJSONObj = new JSONObject(responseStr);
                        String processorToken  = (String) wholeJSONObj.get("token");
                        if (responseHandler != null) {
                            responseHandler.successful(processorToken);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        String responseStr = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                        Log.d(TAG, responseStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }


    /*************************************
     ** PAYMENT METHOD MANAGER FUNCTIONS **
     *************************************/

    public interface CFPaymentMethodsListener{
        /**
         * Success gets the methods found under data.braintree, with default entries moved to the
         * front.
         */
        void successful(ArrayList<CFPaymentMethod> payments);
        void failure(Throwable error);
    }

    /**
     * Shared by addPaymentMethod, setDefaultPaymentMethod and deletePaymentMethod. Only
     * addPaymentMethod passes an object to successful; the other two pass null.
     */
    public interface CFPaymentMethodListener{
        void successful(CFPaymentMethod payment);
        void failure(Throwable error);
    }

    /**
     * GETs payments/methods and collects the entries of data.braintree into CFPaymentMethod
     * objects; other processors under data are not read. If "data" is absent, or braintree is
     * missing or null, the result is an empty list.
     */
    public void getPaymentMethods(String accessToken, final CFPaymentMethodsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsPaymentsMethodsPath, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseStr;
                JSONObject wholeJSONObj;
                JSONArray arrayJSON;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    Log.d(TAG, responseStr);
                    ArrayList<CFPaymentMethod> methodsList = new ArrayList<CFPaymentMethod>();
                    wholeJSONObj = new JSONObject(responseStr);
                    if (wholeJSONObj.has("data")) {
                        JSONObject jObject = (JSONObject) wholeJSONObj.get("data");
                        if (jObject.has("braintree") && !jObject.isNull("braintree")) {
                            arrayJSON = (JSONArray) jObject.get("braintree");
                            for (int i = 0; i < arrayJSON.length(); i++) {
                                CFPaymentMethod paymentObj = new CFPaymentMethod(arrayJSON.getJSONObject(i), "braintree");
                                //default always first
                                if(paymentObj.defolt) {
                                    // Each default entry is inserted at index 0. With [A, B
                                    // default, C default], the list grows as [A], then [B, A],
                                    // then [C, B, A], so the last default read ends up first.
                                    methodsList.add(0,paymentObj);
                                } else {
                                    methodsList.add(paymentObj);
                                }
                            }
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.successful(methodsList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /**
     * POSTs a new method: processor "braintree" and nonce "n1" give
     * {"processor":"braintree","data":{"braintree":{"payment_method_nonce":"n1"}}}. The reply's
     * data.braintree object becomes the CFPaymentMethod passed to successful.
     */
    public void addPaymentMethod(String processor, String data, String accessToken, final CFPaymentMethodListener responseHandler) {

        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("processor", processor);

            JSONObject jsonNonce = new JSONObject();
            jsonNonce.put("payment_method_nonce", data);
            JSONObject jsonProcessor = new JSONObject();
            jsonProcessor.put(processor, jsonNonce);
            jsonParams.put("data", jsonProcessor);

            StringEntity entity = new StringEntity(jsonParams.toString());

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsPaymentsMethodsPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseStr;
                    JSONObject wholeJSONObj;
                    try {
                        responseStr = new String(responseBody, "UTF-8");
                        Log.d(TAG, responseStr);
                        // paymentObj stays null when the reply has no data.braintree object, and
                        // successful is then called with null.
                        CFPaymentMethod paymentObj = null;
                        wholeJSONObj = new JSONObject(responseStr);
                        if (wholeJSONObj.has("data")) {
                            JSONObject jObject = (JSONObject) wholeJSONObj.get("data");
                            for (int i = 0; i < jObject.length(); i++) {
                                if (jObject.has("braintree") && !jObject.isNull("braintree")) {
                                    JSONObject braintreeJSON = (JSONObject) jObject.get("braintree");
                                    paymentObj = new CFPaymentMethod(braintreeJSON, "braintree");
                                }
                            }
                        }
                        if (responseHandler != null) {
                            responseHandler.successful(paymentObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        String responseStr = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                        Log.d(TAG, responseStr);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**
     * PATCHes payments/methods with {"processor":p,"data":{p:{"token":token}}}. The reply body is
     * not read, and successful receives null.
     */
    public void setDefaultPaymentMethod(String processor, String token, String accessToken, final CFPaymentMethodListener responseHandler) {

        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // set json data
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("processor", processor);

            JSONObject jsonToken = new JSONObject();
            jsonToken.put("token", token);
            JSONObject jsonProcessor = new JSONObject();
            // As in addPaymentMethod, the processor string is the key that holds the token object.
            jsonProcessor.put(processor, jsonToken);
            jsonParams.put("data", jsonProcessor);

            StringEntity entity = new StringEntity(jsonParams.toString());

            client.patch(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsPaymentsMethodsPath, null, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseHandler != null) {
                        responseHandler.successful(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }

                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**
     * DELETEs payments/methods with processor and token as query parameters; successful receives
     * null.
     */
    public void deletePaymentMethod(String processor, String token, String accessToken, final CFPaymentMethodListener responseHandler) {

        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        rParams.put("processor", processor);
        rParams.put("token", token);

        client.delete(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsPaymentsMethodsPath, null, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseHandler != null) {
                    responseHandler.successful(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /***********************
     **** USER Update *****
     **********************/
    public void updateUser(CFUser user, String userID, String accessToken, final CFRegisterUserListener responseHandler) {

        // define extended headers
        client = newClient();
        // updateUser PUTs the profile to users/<userID> and parses the reply into a CFUser. Errors
        // reach the listener as strings, as in registerNewUser.
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);
        try {
            JSONObject jsonParams = new JSONObject();

            // params
            jsonParams.put("first_name", user.firstName);
            // No password field is sent here; changePassword is the call that sends one.
            jsonParams.put("last_name", user.lastName);
            jsonParams.put("email", user.email);
            jsonParams.put("country", user.country);
            // mobile is put even when it is null or empty. A null mobile removes the key, while ""
            // is sent as an empty string.
            jsonParams.put("mobile", user.mobile);

            // code is added only alongside a non-empty mobile, so an empty mobile sends
            // "mobile":"" without a code.
            if(user.mobile != null && user.mobile.length() > 0) {
                jsonParams.put("code", user.code);
            }

            // Sends the number 1 or 0, unlike the "true"/"false" string that registerNewUser
            // sends.
            jsonParams.put("public_profile", user.publicProfile ? 1 : 0);

            jsonParams.put("account_confirm", true);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            client.put(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsUpdateUserPath, userID), entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);

                        // As in registerNewUser, the listener receives a CFUser built from the
                        // reply, not the one passed in.
                        CFUser user = new CFUser(jsonObj);

                        if (responseHandler != null) {
                            responseHandler.successful(user);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);
                        if (responseHandler != null) {
                            responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also a null body: no reply came (no connection, a timeout).
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /**
     * Success carries the reply's "avatar" string.
     */
    public interface CFUploadAvatarListener {
        void successful(String avatarName);
        void failure(Throwable error);
    }

    /**
     * Posts a file as multipart form data, under the field name "filename", to users/me/avatar. It
     * uses a local client that is not stored in the client field.
     */
    public void uploadAvatar(File file, String accessToken, final CFUploadAvatarListener responseHandler) {
        AsyncHttpClient uploadClient = new AsyncHttpClient();
        // Same timeout and SSL setup as newClient, but the client lives in a local variable, so
        // the client field still refers to the previous call's client.
        uploadClient.setTimeout(clientTimeout);
        setSSLSocketForClient(uploadClient);
        // define extended headers
        uploadClient.removeAllHeaders();

        // Only Authorization and User-Agent are set. With no JSON Content-Type header, the type
        // the library derives from the file parameter is the one sent.
        uploadClient.addHeader("Authorization", String.format("Bearer %s", accessToken));
        uploadClient.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();

        try {
            // A missing file is only logged: the request is still posted, without the file part.
            rParams.put("filename", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // send request
        uploadClient.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsUsersMeAvatar, rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr;
                JSONObject wholeJSONObj;
                try {
                    responseStr = new String(responseBody, "UTF-8");
                    wholeJSONObj = new JSONObject(responseStr);

                    if (responseHandler != null) {
                        responseHandler.successful(wholeJSONObj.getString("avatar"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }

            }

        });
    }

    /*******************
     *** USER DATA *****
     *******************/
    public interface CFUserListener {
        /**
         * Success carries the CFUser parsed from the reply object.
         */
        void successful(CFUser user);
        void failure(Throwable error);
    }

    /**
     * GETs users/me with the bearer token and parses the reply object into a CFUser.
     */
    public void getUserWithAccessToken(String accessToken, final CFUserListener responseHandler) {
        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsGetUserIDWithAccessTokenPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    // JSON Object
                    JSONObject jObject = new JSONObject(str);
                    CFUser cUserObj = new CFUser(jObject);
                    if(responseHandler != null) {
                        responseHandler.successful(cUserObj);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /***********************
     **** Friends List *****
     ***********************/
    public interface CFFriendsListener {
        /**
         * Also used by contactsSearch, getCharging and getCheckIn, each of which delivers a list
         * of CFUser.
         */
        void successful(ArrayList<CFUser> friendsListCF);
        void failure(Throwable error);
    }

    /**
     * Loads the friend list from users/me/friends, stores it in LPSharedManager.friendsList and
     * returns it, then fetches avatar images on a background AsyncTask. The listener is not made
     * to wait for that task, so avatarBmp may still be unset in the list it receives; the same
     * entries are filled in later from a background thread.
     */
    public void getFriendsForAccessToken(String accessToken, final CFFriendsListener responseHandler) {
        // define extended headers
        client = newClient();
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsFriendsPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    // JSON Object
                    JSONArray jArray = new JSONArray(str);
                    // Declared final so the anonymous AsyncTask below can capture it.
                    final ArrayList<CFUser> friendsListCF = new ArrayList<CFUser>();
                    for (int iFrnd = 0; iFrnd < jArray.length(); iFrnd++) {
                        CFUser cFrndObj = new CFUser(jArray.getJSONObject(iFrnd));
                        friendsListCF.add(cFrndObj);
                    }
                    // The list is published to shared state before the avatar task starts.
                    // onPostExecute stores the same list again once the task finishes.
                    LPSharedManager.friendsList = friendsListCF;

                    // load avatars in the background
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            for(int i = 0; i < friendsListCF.size(); i++) {
                                CFUser cUser = friendsListCF.get(i);
                                // Users without an avatar URL are skipped. Any failure to fetch or
                                // decode an image is ignored and leaves avatarBmp unchanged for
                                // that user.
                                if(cUser.avatar != null) {
                                    try {
                                        // URL.getContent does network I/O. Running it in
                                        // doInBackground keeps it off the main thread, where
                                        // Android throws NetworkOnMainThreadException.
                                        InputStream is = (InputStream) new URL(cUser.avatar).getContent();
                                        cUser.avatarBmp = Drawable.createFromStream(is, "avatar");
                                        is.close();
                                        // Puts the same object back at its index; setting
                                        // avatarBmp above had already changed the list entry.
                                        friendsListCF.set(i,cUser);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            return null;
                        }

                        // Runs on the main thread after the loop has tried every user.
                        protected void onPostExecute(Object response) {
                            LPSharedManager.friendsList = friendsListCF;
                        }
                    }.execute(null,null,null);


                    if(responseHandler != null) {
                        // Called right after the AsyncTask is started, without waiting for it.
                        responseHandler.successful(friendsListCF);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /**********************
     **** Partner Info ****
     **********************/
    public interface CFPartnerListener {
        /**
         * Success carries the CFPartner built from the reply object.
         */
        void successful(CFPartner partnerObj);
        void failure(Throwable error);
    }

    /**
     * GETs partners/info/<partnerID> without an Authorization header and wraps the reply object in
     * a CFPartner.
     */
    public void getPartnerInfo(String partnerID, final CFPartnerListener responseHandler) {
        // define extended headers
        client = newClient();
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsPartnersInfoPath, partnerID),  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    // JSON Object
                    JSONObject jObject = new JSONObject(str);
                    CFPartner cPartnerObj = new CFPartner(jObject);
                    if(responseHandler != null) {
                        responseHandler.successful(cPartnerObj);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /*****************************
     **** Invite User ***
     *****************************/
    public interface CFInviteUserListener {
        /**
         * Used by inviteUser, inviteAccept, inviteDecline and inviteFriends. None of them reads
         * the reply body on success.
         */
        void successful();
        void failure(Throwable error);
    }

    /**
     * POSTs a one-element JSON array holding userID to invites/: "u9" gives ["u9"].
     */
    public void inviteUser(String userID, String accessToken, final CFInviteUserListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        JSONArray jsonUsersArray = new JSONArray();
        jsonUsersArray.put(userID);

        // JSONArray.put of a single value does not throw, and this two-argument constructor
        // declares no checked exception, so the method needs no try/catch.
        StringEntity entity = new StringEntity(jsonUsersArray.toString(), "UTF-8");

        client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsInvitesPath, null, entity, "application/json",  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseHandler != null) {
                    responseHandler.successful();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /*****************************
     **** Get Invites ***
     *****************************/
    public interface CFGetInviteListener {
        /**
         * Success gets the reply's top-level array as CFInvite objects.
         */
        void successful(ArrayList<CFInvite> invitesList);
        void failure(Throwable error);
    }

    /**
     * GETs invites/ and parses a bare JSON array into CFInvite objects. A top-level object reaches
     * failure as JSONException.
     */
    public void getInvites(String accessToken, final CFGetInviteListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsInvitesPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    // JSON Object
                    JSONArray jArray = new JSONArray(str);
                    ArrayList<CFInvite> invitesList = new ArrayList<CFInvite>();
                    for (int iInvite = 0; iInvite < jArray.length(); iInvite++) {
                        CFInvite cInviteObj = new CFInvite(jArray.getJSONObject(iInvite));
                        invitesList.add(cInviteObj);
                    }
                    if(responseHandler != null) {
                        responseHandler.successful(invitesList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /*****************************
     **** Get invite data  ***
     *****************************/
    public interface CFInviteDataListener {
        /**
         * Success carries one CFInvite built from the reply object.
         */
        void successful(CFInvite inviteObj);
        void failure(Throwable error);
    }

    /**
     * GETs invites/<inviteToken> and parses the reply object into one CFInvite. inviteAccept PUTs
     * and inviteDecline DELETEs the same URL.
     */
    public void getInviteData(String inviteToken, String accessToken, final CFInviteDataListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // The outer catch turns anything thrown while the request is being started into a failure
        // call, instead of letting it reach the caller.
        try {
            // send request
            client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsInvitesManagePath, inviteToken),null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody, "UTF-8");
                        // JSON Object
                        JSONObject jObject = new JSONObject(str);
                        CFInvite cInviteObj = new CFInvite(jObject);

                        if (responseHandler != null) {
                            responseHandler.successful(cInviteObj);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if(responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch(Exception e) {
            e.printStackTrace();
            if (responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }


    /**
     * PUTs invites/<inviteToken> with a null entity, so no body is sent. On success the reply is
     * ignored.
     */
    public void inviteAccept(String inviteToken, String accessToken, final CFInviteUserListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            client.put(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsInvitesManagePath, inviteToken),null, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch(Exception e) {
            e.printStackTrace();
            if (responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }


    /**
     * DELETEs invites/<inviteToken> with empty parameters. The listener gets successful or the
     * library's error.
     */
    public void inviteDecline(String inviteToken, String accessToken, final CFInviteUserListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        client.delete(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsInvitesManagePath, inviteToken), null, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseHandler != null) {
                    responseHandler.successful();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

        });
    }

    /*****************************
     **** Invite friends array ***
     *****************************/
    public void inviteFriends(String[] emailFriendsArr, String[] mobileFriendsArr, String accessToken, final CFInviteUserListener responseHandler) {
        // define extended headers
        client = newClient();

        // inviteFriends POSTs {"emailList":[...],"mobileList":[...]} to invites/registration;
        // emails {"e1"} and no mobiles give {"emailList":["e1"],"mobileList":[]}. Both arrays must
        // be non-null, because a for-each over null throws NullPointerException, which the
        // JSONException catch does not handle.
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            // post json data:
            JSONObject jsonParams    = new JSONObject();

            JSONArray jsonEmailsArray = new JSONArray();
            for(String friend : emailFriendsArr) {
                jsonEmailsArray.put(friend);
            }
            jsonParams.put("emailList", jsonEmailsArray);

            JSONArray jsonMobilesArray = new JSONArray();
            for(String friend : mobileFriendsArr) {
                jsonMobilesArray.put(friend);
            }
            jsonParams.put("mobileList", jsonMobilesArray);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsInviteRegistrationPath, null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }


    /*******************************
     **** Contacts search ***
     *******************************/
    public void contactsSearch(String filter, String searchText, String accessToken, final CFFriendsListener responseHandler) {
        // define extended headers
        client = newClient();

        // contactsSearch POSTs {"filter": filter, "text": searchText} to contacts/search and
        // returns the bare-array reply as CFUser objects. Unlike getFriendsForAccessToken, it
        // neither touches LPSharedManager.friendsList nor loads avatars.
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            // post json data:
            JSONObject jsonContactsObj    = new JSONObject();

            jsonContactsObj.put("filter", filter);
            jsonContactsObj.put("text", searchText);

            StringEntity entity = new StringEntity(jsonContactsObj.toString(), "UTF-8");
            System.out.println("text=" + searchText);
            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsContactSearchPath, null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody, "UTF-8");
                        // JSON Object
                        JSONArray jArray = new JSONArray(str);
                        ArrayList<CFUser> friendsListCF = new ArrayList<CFUser>();
                        for (int iFrnd = 0; iFrnd < jArray.length(); iFrnd++) {
                            CFUser cFrndObj = new CFUser(jArray.getJSONObject(iFrnd));
                            friendsListCF.add(cFrndObj);
                        }
                        if(responseHandler != null) {
                            responseHandler.successful(friendsListCF);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if(responseHandler != null) {
                            responseHandler.failure(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.out.println("onFailure");
                    if(responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /*******************************
     * RESET PASSWORD FOR EMAIL ****
     *******************************/
    public interface CFResetPasswordListener {
        /**
         * Success and failure carry no reply data beyond the library's error.
         */
        void successful();
        void failure(Throwable error);
    }

    /**
     * POSTs {"email": email} to users/passwordreset without an Authorization header. The client is
     * created inside the try, after the JSON body has been built.
     */
    public void resetPasswordForEmail(String email, final CFResetPasswordListener responseHandler) {

        try {
            JSONObject jsonParams    = new JSONObject();

            jsonParams.put("email", email);

            // define extended headers
            client = newClient();

            client.addHeader("Accept-Language", languageCode);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            // This post overload takes no headers argument; the headers set on the client above
            // still go out.
            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsResetPasswordPath, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

            });
        } catch (JSONException e) {
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /*******************************
     * CHANGE PASSWORD FUNCTION ****
     *******************************/
    public interface CFChangePasswordListener {
        /**
         * Errors arrive as strings: the reply's error.message or an exception's message.
         */
        void successful();
        void failure(String error);
    }

    /**
     * POSTs the old and new passwords, as password_old and password, to users/changepassword with
     * the bearer token. Success carries nothing.
     */
    public void changePassword(String oldPassword, String newPassword, String accessToken, final CFChangePasswordListener responseHandler) {
        try {
            client = newClient();

            client.addHeader("Authorization", String.format("Bearer %s", accessToken));
            client.addHeader("Accept-Language", languageCode);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

            JSONObject jsonParams    = new JSONObject();

            jsonParams.put("password_old", oldPassword);
            jsonParams.put("password", newPassword);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsUserChangePasswordPath, null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String str;
                    JSONObject jsonObj;
                    try {
                        str = new String(responseBody, "UTF-8");
                        jsonObj = new JSONObject(str);
                        if (responseHandler != null) {
                            responseHandler.failure(jsonObj.getJSONObject("error").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    } catch (Exception e) {
                        // Also a null body: no reply came (no connection, a timeout).
                        e.printStackTrace();
                        if (responseHandler != null) {
                            responseHandler.failure(e.getMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

            });
        } catch (JSONException e) {
            if(responseHandler != null) {
                responseHandler.failure(e.getMessage());
            }
        }
    }

    /**
     * Success only signals completion; the parsed tables are read from LPSharedManager afterwards.
     */
    public interface CFKeytablesListener {
        void successful();
        void failure(Throwable error);
    }

    /**
     * GETs map/keytables and saves one filter table per key into LPSharedManager. For any key the
     * reply lacks or holds as null, null is passed to the save method. No Authorization header is
     * sent.
     */
    public void loadKeytables(final CFKeytablesListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsKeytablesPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    JSONObject jObject = new JSONObject(str);

                    // Keys are handled in a fixed order: access, activation, payments,
                    // current_type, status, power, sockets. If one of them holds a non-object,
                    // getJSONObject throws, the tables after it are not saved, and those before it
                    // stay saved.
                    JSONObject jObjectAccess = null;
                    if (jObject.has("access") && !jObject.isNull("access")) {
                        jObjectAccess = jObject.getJSONObject("access");
                        CFFilter cFilterAccessObj = new CFFilter(jObjectAccess);
                        LPSharedManager.sharedManager().saveFilter("access",cFilterAccessObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("access",null);
                    }

                    JSONObject jObjectActivation = null;
                    if (jObject.has("activation") && !jObject.isNull("activation")) {
                        jObjectActivation = jObject.getJSONObject("activation");
                        CFFilter cFilterActivationObj = new CFFilter(jObjectActivation);
                        LPSharedManager.sharedManager().saveFilter("activation",cFilterActivationObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("activation",null);
                    }

                    JSONObject jObjectPayment = null;
                    if (jObject.has("payments") && !jObject.isNull("payments")) {
                        jObjectPayment = jObject.getJSONObject("payments");
                        CFFilter cFilterPaymentObj = new CFFilter(jObjectPayment);
                        LPSharedManager.sharedManager().saveFilter("payments",cFilterPaymentObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("payments",null);
                    }

                    JSONObject jObjectCurrentType = null;
                    if (jObject.has("current_type") && !jObject.isNull("current_type")) {
                        jObjectCurrentType = jObject.getJSONObject("current_type");
                        CFFilter cFilterCurrentTypeObj = new CFFilter(jObjectCurrentType);
                        // The reply key current_type is saved under the name "currentType", while
                        // the other keys keep their reply names.
                        LPSharedManager.sharedManager().saveFilter("currentType",cFilterCurrentTypeObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("currentType",null);
                    }

                    JSONObject jObjectStatuses = null;
                    if (jObject.has("status") && !jObject.isNull("status")) {
                        jObjectStatuses = jObject.getJSONObject("status");
                        CFFilter cFilterStatusesObj = new CFFilter(jObjectStatuses);
                        LPSharedManager.sharedManager().saveFilter("status",cFilterStatusesObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("status",null);
                    }

                    JSONObject jObjectPower = null;
                    if (jObject.has("power") && !jObject.isNull("power")) {
                        jObjectPower = jObject.getJSONObject("power");
                        CFFilter cFilterPowerObj = new CFFilter(jObjectPower);
                        LPSharedManager.sharedManager().saveFilter("power", cFilterPowerObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilter("power",null);
                    }

                    JSONObject jObjectSocket = null;
                    if (jObject.has("sockets") && !jObject.isNull("sockets")) {
                        jObjectSocket = jObject.getJSONObject("sockets");
                        // Sockets use their own CFFilterSockets type and saveFilterSockets instead
                        // of saveFilter.
                        CFFilterSockets cFilterSocketObj = new CFFilterSockets(jObjectSocket);
                        LPSharedManager.sharedManager().saveFilterSockets(cFilterSocketObj);
                    } else {
                        LPSharedManager.sharedManager().saveFilterSockets(null);
                    }

                    if (responseHandler != null) {
                        responseHandler.successful();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /**
     * Used by initReportStatuses and sendReport; success carries no data.
     */
    public interface CFReportStatusesListener {
        void successful();
        void failure(Throwable error);
    }

    /**
     * GETs locations/reportstatus, expects a bare JSON array and passes it unparsed to
     * LPSharedManager.saveReportStatuses before calling successful.
     */
    public void initReportStatuses(final CFReportStatusesListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsLocationsReportStatusPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    JSONArray jArray = new JSONArray(str);
                    LPSharedManager.sharedManager().saveReportStatuses(jArray);
                    if (responseHandler != null) {
                        responseHandler.successful();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }

    /**********************
     ***** Send report *****
     ***********************/
    public void sendReport(String locationID, String status, String message, String email, final CFReportStatusesListener responseHandler) {

        // define extended headers
        client = newClient();

        // sendReport POSTs status and message, plus email when it is non-null, to
        // locations/<locationID>/report without an Authorization header. A null message is dropped
        // from the body by org.json.
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("status", status);
            jObject.put("message", message);
            if(email != null) {
                jObject.put("email", email);
            }
            StringEntity entity = new StringEntity(jObject.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationsReportPath, locationID), null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /***********************************
     ***** Contact us *****
     ***********************************/
    public interface CFContactUsListener {
        /**
         * Success carries nothing; failure carries the library's error or a body-building
         * exception.
         */
        void successful();
        void failure(Throwable error);
    }

    /**
     * POSTs subject, message and email to info/contactus without an Authorization header. org.json
     * leaves out any of the three that is null.
     */
    public void contactUs(String subject, String message, String email, final CFContactUsListener responseHandler) {

        // define extended headers
        client = newClient();

        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("subject", subject);
            jObject.put("message", message);
            jObject.put("email", email);
            StringEntity entity = new StringEntity(jObject.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsContactUsPath, null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**********************
    **** COMMENT LOCATION *
    *******************************/
    public interface CFCommentListener {
        /**
         * Success carries nothing; the reply body is not read.
         */
        void successful();
        void failure(Throwable error);
    }

    /**
     * POSTs {"comment": comment} to locations/<locationID>/comment with the bearer token.
     * getComments GETs the same URL.
     */
    public void sendComment(String locationID, String comment, String accessToken, final CFCommentListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("comment", comment);

            StringEntity entity = new StringEntity(jObject.toString(), "UTF-8");

            client.post(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationsCommentPath, locationID), null, entity, "application/json",  new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseHandler != null) {
                        responseHandler.successful();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseHandler != null) {
                        responseHandler.failure(error);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(responseHandler != null) {
                responseHandler.failure(e);
            }
        }
    }

    /**********************
     **** GET COMMENTS ****
     **********************/
    public interface CFCommentsListener {
        /**
         * Success gets the reply's "data" entries as CFComment objects; the list may be empty.
         */
        void successful(ArrayList<CFComment> comments);
        void failure(Throwable error);
    }

    /**
     * GETs one page of a location's comments, with limit and page always in the query: limit 20
     * and page 2 send limit=20 and page=2. The reply's "data" array is read into CFComment
     * objects, and a missing or null "data" gives an empty list.
     */
    public void getComments(String locationID, int limit, int page, String accessToken, final CFCommentsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        RequestParams rParams = new RequestParams();
        rParams.put("limit", limit);
        rParams.put("page", page);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationsCommentPath, locationID),  rParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    ArrayList<CFComment> commentsList = new ArrayList<CFComment>();
                    JSONObject jObject = new JSONObject(str);
                    if (jObject.has("data") && !jObject.isNull("data")) {
                        JSONArray jCommentsArr = jObject.getJSONArray("data");
                        for (int iComment = 0; iComment < jCommentsArr.length(); iComment++) {
                            CFComment cCommentObj = new CFComment(jCommentsArr.getJSONObject(iComment));
                            commentsList.add(cCommentObj);
                        }
                    }
                    if(responseHandler != null) {
                        responseHandler.successful(commentsList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }
        });
    }

    /**************************
     ** GET SOCKET-CHARGING ****
     **************************/
    public interface CFSocketChargingListener {
        void successful();
        void failure(String error);
    }

    /**
     * GETs locations/<locationID>/charging and returns the users from the reply's "current" array
     * followed by those from "last", in one list; current [A] and last [B, C] give [A, B, C].
     * Either key may be missing or null, and the list does not record which array a user came
     * from.
     */
    public void getCharging(String locationID, String accessToken, final CFFriendsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationsChargingPath, locationID),  null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    Log.d(TAG, str);
                    ArrayList<CFUser> usersList = new ArrayList<CFUser>();
                    JSONObject jObject = new JSONObject(str);
                    if (jObject.has("current") && !jObject.isNull("current")) {
                        JSONArray jUsersArr = jObject.getJSONArray("current");
                        for (int iUser = 0; iUser < jUsersArr.length(); iUser++) {
                            CFUser cUsersObj = new CFUser(jUsersArr.getJSONObject(iUser));
                            usersList.add(cUsersObj);
                        }
                    }
                    if (jObject.has("last") && !jObject.isNull("last")) {
                        JSONArray jUsersArr = jObject.getJSONArray("last");
                        for (int iUser = 0; iUser < jUsersArr.length(); iUser++) {
                            CFUser cUsersObj = new CFUser(jUsersArr.getJSONObject(iUser));
                            usersList.add(cUsersObj);
                        }
                    }
                    if(responseHandler != null) {
                        responseHandler.successful(usersList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // The body is decoded only for the log; failure then receives the library's
                    // throwable.
                    String str = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                    Log.d(TAG, str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }
        });
    }

    /****************************
     ** GET CHECK-IN LOCATION ****
     ****************************/
    public void getCheckIn(String locationID, String accessToken, final CFFriendsListener responseHandler) {
        // define extended headers
        client = newClient();

        // getCheckIn GETs locations/<locationID>/checkin, expects a bare array of check-in objects
        // and keeps only their "user" members as CFUser objects. Entries whose user is missing or
        // null are skipped, so [{user:A},{},{user:B}] gives [A, B].
        client.addHeader("Authorization", String.format("Bearer %s", accessToken));
        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        // send request
        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + String.format(ChargeFunctionsLocationCheckinPath, locationID),  null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    Log.d(TAG, str);
                    ArrayList<CFUser> usersList = new ArrayList<CFUser>();
                    JSONArray jArr = new JSONArray(str);
                    for(int iArr = 0; iArr < jArr.length(); iArr++) {
                        JSONObject jObject = jArr.getJSONObject(iArr);
                        if (jObject.has("user") && !jObject.isNull("user")) {
                            CFUser cUsersObj = new CFUser(jObject.getJSONObject("user"));
                            usersList.add(cUsersObj);
                        }
                    }
                    if(responseHandler != null) {
                        responseHandler.successful(usersList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    String str = new String(responseBody != null ? responseBody : new byte[0], "UTF-8");
                    Log.d(TAG, str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }
        });
    }

    /**********************
     **** LOAD INFORMATION ****
     *******************************/

    public interface CFInformationsListener {
        /**
         * Success gets the entries of the reply's "terms" array as CFInformation objects.
         */
        void successful(ArrayList<CFInformation> informations);
        void failure(Throwable error);
    }


    /**
     * GETs information without an Authorization header and turns the reply's "terms" array into
     * CFInformation objects. Other members of the reply are not read, and a missing or null
     * "terms" yields an empty list.
     */
    public void loadInformations(final CFInformationsListener responseHandler) {
        // define extended headers
        client = newClient();

        client.addHeader("Accept-Language", languageCode);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Agent", USER_AGENT + LPSharedManager.versionName);

        client.get(context, (stagingEnabled ? ChargeFunctionsStagingURL : ChargeFunctionsApiURL) + ChargeFunctionsApiVersion + ChargeFunctionsInformationsPath,  null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseHandler != null) {
                    responseHandler.failure(error);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    Log.d(TAG, str);
                    ArrayList<CFInformation> informationList = new ArrayList<CFInformation>();
                    JSONObject jObject = new JSONObject(str);
                    if (jObject.has("terms") && !jObject.isNull("terms")) {
                        JSONArray jInformationArray = jObject.getJSONArray("terms");
                        for (int iInformation = 0; iInformation < jInformationArray.length(); iInformation++) {
                            CFInformation cInformationObj = new CFInformation(jInformationArray.getJSONObject(iInformation));
                            informationList.add(cInformationObj);
                        }
                    }
                    if(responseHandler != null) {
                        responseHandler.successful(informationList);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(responseHandler != null) {
                        responseHandler.failure(e);
                    }
                }
            }
        });
    }
}
