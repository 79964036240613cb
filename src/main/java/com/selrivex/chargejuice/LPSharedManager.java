/*
 * Holds app-wide state and stores it on the device: filter choices, recent results, favourite
 * locations, wallets, payment methods, sessions, the logged-in user, the credential and a password
 * hash, mostly as JSON text in SharedPreferences. The constructor reads the display size and
 * locale, builds the two remote-call helpers with the locale's language code, loads several stored
 * lists into fields and creates a disk image cache. Other code reaches the instance through the
 * static sharedMyManager, which sharedManager() returns. Each refresh method checks for a stored
 * credential and user, renews an expired credential through refreshLoggedUser, then fetches with
 * the stored access token, saves the result and hands it to a listener. Most load and save methods
 * catch and print exceptions, so failures show up as null, empty or unchanged data instead of
 * thrown errors.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFFilter;
import LanlaVio.CFFilterSockets;
import LanlaVio.CFLocation;
import LanlaVio.CFPaymentMethod;
import LanlaVio.CFSession;
import LanlaVio.CFUser;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;

import LPGoogleFunctions.LPGoogleFunctions_2;
import LPGoogleFunctions.LPPlaceDetails;

import SolroVan.LPOAuthCredential;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.selrivex.chargejuice.services.DiskLruImageCache;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared holder of settings and cached data; methods that go through sharedManager() act on
 * the instance stored in sharedMyManager, not necessarily on this.
 */
public class LPSharedManager {
    private static final String DISK_CACHE_SUBDIR = "cache";
    /**
     * 1024*1024*1024 = 1,073,741,824 bytes (1 GiB), which still fits in an int whose maximum is
     * 2,147,483,647.
     */
    private static final int DISK_CACHE_SIZE = 1024*1024*1024;
    /**
     * JPEG quality from 0 to 100 used when the image cache writes bitmaps.
     */
    private static final int DISK_CACHE_COMPRESS = 80;

    /**
     * Cap on both recent-results lists; it is static and mutable, so changing it affects every
     * later add call.
     */
    public static int maxCountOfLastResults = 5;
    /**
     * Text of the form "min,max" built by saveFilterData from the two power bounds, for example
     * "22.0,50.0"; null until loaded or saved.
     */
    public static String filterPower;
    /**
     * Upper end of the selectable power range and the default maximum when no filter has been
     * saved.
     */
    public static final float maximumPowerSelect = 135;
    /**
     * Lower end of the selectable power range and the default minimum when no filter has been
     * saved.
     */
    public static final float minimumPowerSelect = 0;
    /**
     * Current power filter bounds; loadFilterData fills them from storage and saveFilterData
     * writes them and derives filterPower from them.
     */
    public float filterPowerMaximumValue;
    public float filterPowerMinimumValue;
    /**
     * Filled from the package info by getAppVersion during construction.
     */
    public static String versionName;

    /**
     * Returned by sharedManager(); the constructor does not assign it, so it stays null until some
     * caller stores an instance here.
     */
    public static LPSharedManager sharedMyManager = null;
    /**
     * Static, so each new LPSharedManager replaces the cache created by the previous one.
     */
    public static DiskLruImageCache imageCache = null;

    /**
     * Filter selections loaded and saved as string sets in the separate "LPSharedManagerFilter"
     * preferences file; they start empty.
     */
    public static Set<String> filterStatus = new HashSet<String>();
    public static Set<String> filterSocket = new HashSet<String>();
    public static Set<String> filterPayment = new HashSet<String>();
    public static Set<String> filterActivation = new HashSet<String>();
    public static Set<String> filterCurrentType = new HashSet<String>();
    public static Set<String> filterAccess = new HashSet<String>();

    public static ArrayList<CFUser> friendsList = new ArrayList<>();

    /**
     * Starts as "en" and is replaced in the constructor by the default locale's language before
     * either remote helper is built.
     */
    public String languageISO2Code = "en";
    /**
     * Remote-call helper built once by initGoogleFunctions with the language code.
     */
    public LPGoogleFunctions_2 googleFunctions = null;
    /**
     * Remote-call helper used for wallets, payment methods, sessions, favourites, user and
     * credential requests.
     */
    public LanlaVio_2 chargeFunctions = null;
    public ChargeJuiceApp application = null;
    /**
     * Must be set before isNetworkEnabled or showNoInternetConnectionError run, since both
     * dereference it without a null check.
     */
    public LPLocationsActivity locationsActivity = null;

    /**
     * Guards against stacking several no-connection dialogs; set when one is shown and cleared
     * only by its cancel button.
     */
    private boolean noInternetConnectionErrorShown = false;

    public Bitmap imageViewerBitmap;
    /**
     * Display size in pixels, read once in the constructor and not updated later, for example
     * after rotation.
     */
    public int displayWidth;
    public int displayHeight;

    /**
     * In-memory copy of the favourites stored under "FavoriteLocations"; the add and delete
     * methods reload it from storage before changing it.
     */
    public ArrayList<CFLocation> favoriteLocations = new ArrayList<>();
    /**
     * Filled by getSessions from stored JSON; getSessionOfEquipment searches only this list.
     */
    public ArrayList<CFSession> sessions = new ArrayList<>();
    /**
     * Filled by loadWallets; saveWallets writes storage only and does not touch this list.
     */
    public ArrayList<CFWallet> wallets = new ArrayList<>();
    public ArrayList<CFPaymentMethod> paymentMethods = new ArrayList<>();
    public CFLocation streetViewLocation = null;
    /**
     * Default of 1 matches the fallback used by loadLocationsMapType when nothing is stored.
     */
    public int locationsMapType = 1;
    /**
     * Default false matches the fallback used by loadDistanceUnit.
     */
    public boolean distanceUnit = false;

    /**
     * Builds the manager from the application; setup steps run in a fixed order because later
     * steps read fields set by earlier ones.
     */
    public LPSharedManager(ChargeJuiceApp app)
    {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize writes the display dimensions into size, so size.x and size.y are pixel width
        // and height.
        display.getSize(size);

        displayWidth = size.x;
        displayHeight = size.y;
        // application must be set before the load calls below, since every one of them opens
        // preferences through it.
        application = app;
        // Set before initGoogleFunctions and initChargeFunctions, which copy this value into their
        // helpers.
        languageISO2Code = Locale.getDefault().getLanguage();
        initGoogleFunctions();
        initChargeFunctions();
        loadFavoriteLocations();
        loadWallets();
        loadPaymentMethods();
        loadLocationsMapType();
        loadDistanceUnit();
        // Creates the disk-backed image cache in the "cache" subdirectory with the size and JPEG
        // quality above.
        imageCache = new DiskLruImageCache(application, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, DISK_CACHE_COMPRESS);
        // Throws a RuntimeException if the package cannot be found, so construction fails rather
        // than leaving versionName unset.
        getAppVersion();
    }
    /**
     * Returns the stored instance without creating one; callers get null if sharedMyManager has
     * not been assigned.
     */
    public static LPSharedManager sharedManager()
    {
        return sharedMyManager;
    }
    /**
     * Reads the versionName of the app's own package into the static versionName field.
     */
    private void getAppVersion() {

        try {
            PackageInfo packageInfo = application.getApplicationContext().getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so the constructor needs no throws clause.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Creates the first remote helper with sensor on and the current language code.
     */
    private void initGoogleFunctions()
    {
        googleFunctions = new LPGoogleFunctions_2();
        googleFunctions.sensor = true;
        googleFunctions.languageCode = languageISO2Code;
    }
    /**
     * Creates the second remote helper with the current language code.
     */
    private void initChargeFunctions()
    {
        chargeFunctions = new LanlaVio_2();
        chargeFunctions.languageCode = languageISO2Code;
    }
    /**
     * Returns false when the app's package is in the foreground and true otherwise; the method of
     * checking depends on the platform level.
     */
    public boolean isAppIsInBackground(Context context)
    {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH (API 20), that is from API 21 on, the running processes are scanned
        // instead of the task list.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses){
                // Only processes with foreground importance count; any of them listing this
                // package marks the app as not in the background.
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    for(String activeProcess : processInfo.pkgList){
                        if(activeProcess.equals(context.getPackageName())){
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // On older versions only the top task is fetched, and its top activity's package is
            // compared with this app's package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }
    /**
     * Reads the filter sets and power bounds into the fields; missing keys fall back to empty
     * sets, 0 and 135, and filterPower to null.
     */
    public void loadFilterData()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManagerFilter", Context.MODE_PRIVATE);
            filterStatus = sharedPreferences.getStringSet("filterStatus", new HashSet<String>());
            filterSocket = sharedPreferences.getStringSet("filterSocket", new HashSet<String>());
            filterPayment = sharedPreferences.getStringSet("filterPayment", new HashSet<String>());
            filterActivation = sharedPreferences.getStringSet("filterActivation", new HashSet<String>());
            filterCurrentType = sharedPreferences.getStringSet("filterCurrentType", new HashSet<String>());
            filterAccess = sharedPreferences.getStringSet("filterAccess", new HashSet<String>());
            filterPowerMinimumValue = sharedPreferences.getFloat("filterPowerMinimumValue", minimumPowerSelect);
            filterPowerMaximumValue = sharedPreferences.getFloat("filterPowerMaximumValue", maximumPowerSelect);
            filterPower = sharedPreferences.getString("filterPower", null);
        }
        catch (Exception e)
        {
            // Any read failure is printed and leaves the remaining fields with their previous
            // values.
            e.printStackTrace();
        }
    }
    /**
     * Writes every filter field to storage and derives filterPower from the two bounds before
     * saving it.
     */
    public void saveFilterData()
    {
        SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManagerFilter", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        // clear() wipes only the "LPSharedManagerFilter" file, so stale filter keys disappear
        // while the main "LPSharedManager" file is untouched.
        prefsEditor.clear();
        prefsEditor.putStringSet("filterStatus", filterStatus);
        prefsEditor.putStringSet("filterSocket", filterSocket);
        prefsEditor.putStringSet("filterPayment", filterPayment);
        prefsEditor.putStringSet("filterActivation", filterActivation);
        prefsEditor.putStringSet("filterCurrentType", filterCurrentType);
        prefsEditor.putStringSet("filterAccess", filterAccess);
        prefsEditor.putFloat("filterPowerMinimumValue", filterPowerMinimumValue);
        prefsEditor.putFloat("filterPowerMaximumValue", filterPowerMaximumValue);
        // Float concatenation gives text such as min 0 and max 135 becoming "0.0,135.0"; the field
        // is updated here as well as in storage.
        filterPower = filterPowerMinimumValue + "," + filterPowerMaximumValue;
        prefsEditor.putString("filterPower", filterPower);
        // commit writes synchronously, so the data is stored when this method returns.
        prefsEditor.commit();
    }
    /**
     * Returns true only when an active network exists and reports itself connected; no network
     * info means false.
     */
    public boolean isNetworkEnabled()
    {
        if(locationsActivity.getApplicationContext() != null ) {
            ConnectivityManager conMgr = (ConnectivityManager) locationsActivity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Shows at most one no-connection dialog at a time; cancel allows a later one, while OK closes
     * the locations screen.
     */
    public void showNoInternetConnectionError()
    {
        if(locationsActivity.getApplicationContext() != null && !noInternetConnectionErrorShown)
        {
            // Set before the dialog is built so a second call during display does nothing.
            noInternetConnectionErrorShown = true;
            AlertDialog.Builder alertView = new AlertDialog.Builder(locationsActivity);
            alertView.setTitle(R.string.NoInternetConnectionErrorTitle);
            alertView.setMessage(R.string.NoInternetConnectionErrorDescription);
            alertView.setNegativeButton(R.string.NoInternetConnectionErrorCancelButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    noInternetConnectionErrorShown = false;
                }
            });
            alertView.setPositiveButton(R.string.NoInternetConnectionErrorOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The flag is not cleared here, so no further dialog appears from this manager
                    // after OK.
                    locationsActivity.finish();
                }
            });
            alertView.show();
        }
    }

    /**
     * Scales by densityDpi/160; with densityDpi 480 the factor is 3, so 10 dp becomes 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
    /**
     * Inverse of convertDpToPixel; with densityDpi 480, 30 px becomes 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Puts a location at the front of the stored recent-locations list and rewrites that list as
     * JSON; a null location changes nothing.
     */
    public void addLocationOnLastResultsList(CFLocation location)
    {
        // ADD
        if(location != null)
        {
            // Starts from the stored list, not an in-memory field, so each call reads the latest
            // saved state.
            ArrayList<CFLocation> array = getLastResultsLocations();
            for (int i=0; i<array.size(); i++) {
                // An entry with the same ID is taken out first so the location does not appear
                // twice once it is added at the front.
                if(location.ID.equals(array.get(i).ID))
                {
                    array.remove(i);
                }
            }

            // Index 0 is the most recent entry; older entries shift toward the end.
            array.add(0, location);

            // Limit last results
            if(array.size() > maxCountOfLastResults)
            {
                // With the limit 5 and six entries, i starts at 5 and remove(5) drops the oldest,
                // leaving five.
                for(int i=maxCountOfLastResults;  i<array.size();  i++)
                    array.remove(i);
            }

            // PARSE
            JSONArray jsonArray = new JSONArray();

            for (int i=0; i<array.size(); i++) {
                CFLocation locationNew = array.get(i);

                // Each location supplies its own JSON form, which getLastResultsLocations later
                // passes back to the CFLocation constructor.
                JSONObject jsonObject = locationNew.getJSONObject();
                // Put data to array
                jsonArray.put(jsonObject);
            }
            // SAVE
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            // Replaces the whole stored list under "LastResultsLocations".
            prefsEditor.putString("LastResultsLocations", jsonArray.toString());
            prefsEditor.commit();
        }

    }
    /**
     * Same flow as addLocationOnLastResultsList for place details, stored under
     * "LastResultsPlaces".
     */
    public void addPlaceOnLastResultsList(LPPlaceDetails placeDetails)
    {
        // ADD
        if(placeDetails != null)
        {
            ArrayList<LPPlaceDetails> array = getLastResultsPlaces();
            for (int i=0; i<array.size(); i++) {
                // Entries are matched by the ID field of the place details.
                if(placeDetails.ID.equals(array.get(i).ID))
                {
                    array.remove(i);
                }
            }

            // The newest place goes to index 0.
            array.add(0, placeDetails);

            // Limit last results
            if(array.size() > maxCountOfLastResults)
            {
                // Drops entries beyond maxCountOfLastResults, for example index 5 when six are
                // present and the limit is 5.
                for(int i=maxCountOfLastResults;  i<array.size();  i++)
                    array.remove(i);
            }

            // PARSE
            JSONArray jsonArray = new JSONArray();

            for (int i=0; i<array.size(); i++) {
                LPPlaceDetails place = array.get(i);

                JSONObject jsonObject = place.getJSONObject();
                // Put data to array
                jsonArray.put(jsonObject);
            }
            // SAVE
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            // Replaces the whole stored list under "LastResultsPlaces".
            prefsEditor.putString("LastResultsPlaces", jsonArray.toString());
            prefsEditor.commit();
        }
    }
    /**
     * Returns the stored recent locations in saved order; missing, empty or unparsable JSON gives
     * a new empty list, never null.
     */
    public ArrayList<CFLocation> getLastResultsLocations()
    {
        String jsonString = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getString("LastResultsLocations", null);

        if(jsonString != null && jsonString.length() > 0)
        {
            try {
                JSONArray array = new JSONArray(jsonString);
                ArrayList<CFLocation> list = new ArrayList<>();
                for (int x=0; x<array.length(); x++)
                {
                    JSONObject object = array.getJSONObject(x);
                    CFLocation location = new CFLocation(object);
                    list.add(location);
                }
                return list;
            } catch (JSONException e) {
                // A parse error discards the partial list and falls through to the empty result.
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }
    /**
     * Returns the stored recent places; missing, empty or unparsable JSON gives a new empty list,
     * never null.
     */
    public ArrayList<LPPlaceDetails> getLastResultsPlaces()
    {
        String jsonString = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getString("LastResultsPlaces", null);

        if(jsonString != null && jsonString.length() > 0)
        {
            try {
                JSONArray array = new JSONArray(jsonString);
                ArrayList<LPPlaceDetails> list = new ArrayList<>();
                for (int x=0; x<array.length(); x++)
                {
                    JSONObject object = array.getJSONObject(x);
                    LPPlaceDetails placeDetails = new LPPlaceDetails(object);
                    list.add(placeDetails);
                }
                return list;
            } catch (JSONException e) {
                // A parse error discards the partial list and falls through to the empty result.
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Replaces favoriteLocations with the stored list; with nothing stored the list ends up empty.
     */
    public void loadFavoriteLocations()
    {
        try {
            // Cleared first so repeated loads do not duplicate entries; if parsing fails midway,
            // the items read before the failure remain.
            favoriteLocations.clear();
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("FavoriteLocations", null);

            if(value != null)
            {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    CFLocation location = new CFLocation(array.getJSONObject(i));
                    favoriteLocations.add(location);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Writes the current favoriteLocations as a JSON array under "FavoriteLocations", replacing
     * the stored copy.
     */
    public void saveFavoriteLocations()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONArray jsonArray = new JSONArray();
            for(CFLocation location : favoriteLocations)
            {
                jsonArray.put(location.getJSONObject());
            }
            prefsEditor.putString("FavoriteLocations", jsonArray.toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the wallets field with the stored list; on a parse failure it keeps the items read
     * so far.
     */
    public void loadWallets()
    {
        try {
            wallets.clear();
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("Wallets", null);

            if(value != null)
            {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    CFWallet wallet = new CFWallet(array.getJSONObject(i));
                    wallets.add(wallet);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Stores the given list as JSON under "Wallets"; the wallets field is left as it was until
     * loadWallets runs.
     */
    public void saveWallets(ArrayList<CFWallet> walletsList)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONArray jsonArray = new JSONArray();
            for(CFWallet wallet : walletsList)
            {
                jsonArray.put(wallet.getJSONObject());
            }
            prefsEditor.putString("Wallets", jsonArray.toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, and never calls the listener, unless both a credential and a logged user are
     * stored.
     */
    public void refreshWallets(final RefreshWalletsListener responseHandler)
    {
        if(getStoredCredential() != null && getLoggedUser() != null) {
            // An expired credential is renewed through refreshLoggedUser first; only on its
            // success is the wallet request sent.
            if(getStoredCredential().isExpired())
            {
                refreshLoggedUser(new RefreshLoggedUserListener() {
                    @Override
                    public void successful(CFUser user) {
                        refreshWalletsFunction(responseHandler);
                    }

                    @Override
                    public void failure(Throwable error) {
                        if(responseHandler != null)
                            responseHandler.failure(error);
                    }
                });
            }
            else
            {
                refreshWalletsFunction(responseHandler);
            }
        }
    }
    /**
     * Fetches wallets with the stored access token, stores them and passes them to the listener.
     */
    public void refreshWalletsFunction(final RefreshWalletsListener responseHandler)
    {
        String accessToken = null;
        // The credential is read again here so a token just renewed by refreshLoggedUser is the
        // one sent.
        if(getStoredCredential() != null)
        {
            accessToken = getStoredCredential().accessToken;
        }

        LPSharedManager.sharedManager().chargeFunctions.getWallets(null, null, null, null, accessToken , new LanlaVio_2.CFWalletsListener() {
            @Override
            public void successful(ArrayList<CFWallet> walletsList) {
                // Storage is updated before the listener runs, so the listener sees the new data
                // if it reads it back.
                saveWallets(walletsList);
                responseHandler.successful(walletsList);
            }

            @Override
            public void failure(Throwable error) {
                if(responseHandler != null)
                    responseHandler.failure(error);
            }
        });
    }

    /**
     * Replaces paymentMethods with the stored list, passing each object's "processor" value as the
     * second constructor argument.
     */
    public void loadPaymentMethods()
    {
        try {
            paymentMethods.clear();
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("PaymentMethods", null);

            if(value != null)
            {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    // An object without "processor" makes getString throw, which ends the loop and
                    // keeps only earlier entries.
                    CFPaymentMethod paymentMethod = new CFPaymentMethod(array.getJSONObject(i), array.getJSONObject(i).getString("processor"));
                    paymentMethods.add(paymentMethod);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Stores the given list as JSON under "PaymentMethods" without changing the paymentMethods
     * field.
     */
    public void savePaymentMethods(ArrayList<CFPaymentMethod> paymentMethodsList)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONArray jsonArray = new JSONArray();
            for(CFPaymentMethod paymentMethod : paymentMethodsList)
            {
                jsonArray.put(paymentMethod.getJSONObject());
            }
            prefsEditor.putString("PaymentMethods", jsonArray.toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same guard and renewal order as refreshWallets: nothing happens without a stored credential
     * and user.
     */
    public void refreshPaymentMethods(final RefreshPaymentMethodsListener responseHandler)
    {
        if(getStoredCredential() != null && getLoggedUser() != null) {
            if(getStoredCredential().isExpired())
            {
                refreshLoggedUser(new RefreshLoggedUserListener() {
                    @Override
                    public void successful(CFUser user) {
                        refreshPaymentMethodsFunction(responseHandler);
                    }

                    @Override
                    public void failure(Throwable error) {
                        if(responseHandler != null)
                            responseHandler.failure(error);
                    }
                });
            }
            else
            {
                refreshPaymentMethodsFunction(responseHandler);
            }
        }
    }
    /**
     * Fetches payment methods with the stored access token, then saves them and reloads them.
     */
    public void refreshPaymentMethodsFunction(final RefreshPaymentMethodsListener responseHandler)
    {
        String accessToken = null;
        if(getStoredCredential() != null)
        {
            accessToken = getStoredCredential().accessToken;
        }

        LPSharedManager.sharedManager().chargeFunctions.getPaymentMethods(accessToken, new LanlaVio_2.CFPaymentMethodsListener() {
            @Override
            public void successful(ArrayList<CFPaymentMethod> paymentMethodsList) {
                savePaymentMethods(paymentMethodsList);
                // Reloading right after saving refreshes the paymentMethods field from what was
                // just written.
                loadPaymentMethods();
                responseHandler.successful(paymentMethodsList);
            }
            @Override
            public void failure(Throwable error) {
                if(responseHandler != null)
                    responseHandler.failure(error);
            }
        });
    }

    /**
     * Fills the shared sessions field from storage and returns that same list; returns null when
     * nothing is stored or parsing fails.
     */
    public ArrayList<CFSession> getSessions() {
        try {
            // Cleared up front, so a failure or missing data also leaves the field empty, or
            // partly filled when parsing stops midway.
            sessions.clear();
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("Sessions", null);

            if(value != null)
            {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    CFSession session = new CFSession(array.getJSONObject(i));
                    sessions.add(session);
                }
                return sessions;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stores the given list as JSON under "Sessions"; the sessions field changes only through
     * getSessions.
     */
    public void saveSessions(ArrayList<CFSession> sessionsList)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONArray jsonArray = new JSONArray();
            for(CFSession session : sessionsList)
            {
                jsonArray.put(session.getJSONObject());
            }
            prefsEditor.putString("Sessions", jsonArray.toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same guard and renewal order as refreshWallets, for sessions.
     */
    public void refreshSessions(final RefreshSessionsListener responseHandler)
    {
        if(getStoredCredential() != null && getLoggedUser() != null) {
            if(getStoredCredential().isExpired())
            {
                refreshLoggedUser(new RefreshLoggedUserListener() {
                    @Override
                    public void successful(CFUser user) {
                        refreshSessionsFunction(responseHandler);
                    }

                    @Override
                    public void failure(Throwable error) {
                        if(responseHandler != null)
                            responseHandler.failure(error);
                    }
                });
            }
            else
            {
                refreshSessionsFunction(responseHandler);
            }
        }
    }
    /**
     * Fetches sessions with the stored access token, saves them and passes them to the listener.
     */
    public void refreshSessionsFunction(final RefreshSessionsListener responseHandler)
    {
        String accessToken = null;
        if(getStoredCredential() != null)
        {
            accessToken = getStoredCredential().accessToken;
        }

        LPSharedManager.sharedManager().chargeFunctions.getSessions(null, null, null, null, accessToken , new LanlaVio_2.CFSessionsListener() {
            @Override
            public void successful(ArrayList<CFSession> sessionsList) {
                saveSessions(sessionsList);
                responseHandler.successful(sessionsList);
            }

            @Override
            public void failure(Throwable error) {
                if(responseHandler != null)
                    responseHandler.failure(error);
            }
        });
    }
    /**
     * Returns the first loaded session whose equipment ID and connector ID match and whose status
     * is "ACTIVE", or null; it searches the in-memory list only.
     */
    public CFSession getSessionOfEquipment(String equipmentId, int connectorId)
    {
        for (CFSession session : sessions)
        {
            if(session.equipmentId.equals(equipmentId) && session.connectorId == connectorId && session.status.equals("ACTIVE"))
            {
                return session;
            }
        }
        return null;
    }

    /**
     * Reads a filter stored under a caller-chosen key in the main preferences file; returns null
     * when absent or unparsable.
     */
    public CFFilter getFilter(String filterTitle)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            String value = sharedPreferences.getString(filterTitle, null);

            if(value != null)
            {
                JSONObject object = new JSONObject(value);
                return new CFFilter(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stores a filter under a caller-chosen key in the same file as the other keys, so the title
     * must not match keys such as "LoggedUser".
     */
    public void saveFilter(String filterTitle, CFFilter filter)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            if(filter != null)
            {
                prefsEditor.putString(filterTitle, filter.getJSONObject().toString());
            }
            else
            {
                // A null value given to putString removes the key, so a later getFilter with this
                // title returns null.
                prefsEditor.putString(filterTitle, null);
            }
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored "DeviceToken", or null if none has been saved or reading fails.
     */
    public String getDeviceToken()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            return sharedPreferences.getString("DeviceToken", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    public void saveDeviceToken(String token)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("DeviceToken", token);
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a bitmap from Base64 text stored under the given key; returns null when nothing is
     * stored or decoding fails.
     */
    public Bitmap getImage(String name)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            String value = sharedPreferences.getString(name, null);
            if(value != null)
            {
                byte[] imageAsBytes = Base64.decode(value, Base64.DEFAULT);
                // decodeByteArray reads the PNG bytes written by saveImage.
                return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stores a bitmap as Base64-encoded PNG under the given key, or removes the key when the image
     * is null.
     */
    public void saveImage(Bitmap image, String name)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if(image != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                prefsEditor.putString(name, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            }
            else
            {
                prefsEditor.putString(name, null);
            }
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the socket filter from the "sockets" key; any failure, including a missing or
     * unparsable value, returns null.
     */
    public CFFilterSockets getFilterSockets()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            String value = sharedPreferences.getString("sockets", null);
            JSONObject object = new JSONObject(value);
            return new CFFilterSockets(object);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Writes the socket filter's JSON under "sockets".
     */
    public void saveFilterSockets(CFFilterSockets filter)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("sockets", filter.getJSONObject().toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the in-memory favoriteLocations list by ID; a null ID returns false.
     */
    public boolean checkFavoriteLocationID(String ID)
    {
        if(ID!= null) {
            for (CFLocation location : favoriteLocations) {
                if (location.ID.equals(ID))
                    return true;
            }
        }
        return false;
    }

    /**
     * Reloads favourites from storage, removes the one with the location's ID, saves the list and
     * asks the server to remove it if a credential exists.
     */
    public void deleteLocationFromFavoriteLocations(CFLocation location)
    {
        if(location != null) {
            // Reloading first means the removal works on the stored list, not on a possibly stale
            // in-memory copy.
            sharedManager().loadFavoriteLocations();
            ArrayList<CFLocation> deleteArray = new ArrayList<>();
            for (CFLocation loc : sharedManager().favoriteLocations) {
                if (loc.ID.equals(location.ID)) {
                    deleteArray.add(loc);
                    LPOAuthCredential credential = sharedManager().getStoredCredential();
                    if(credential != null)
                    {
                        sharedManager().chargeFunctions.removeFavoriteLocation(location.ID, credential.accessToken, new LanlaVio_2.CFAddFavoriteLocationListener() {
                            @Override
                            public void successful() {

                            }

                            @Override
                            public void failure(String error) {

                            }
                        });
                    }
                    // Only the first entry with a matching ID is collected and only one server
                    // request is sent.
                    break;
                }
            }
            sharedManager().favoriteLocations.removeAll(deleteArray);
            // The local list is saved whatever the server request later reports.
            sharedManager().saveFavoriteLocations();
        }
    }

    /**
     * Reloads favourites, adds the location only if no entry has its ID, saves, then notifies the
     * server when an access token is stored.
     */
    public void addLocationToFavoriteLocations(CFLocation location)
    {
        if(location != null) {
            sharedManager().loadFavoriteLocations();
            boolean exists = false;
            for (CFLocation loc : sharedManager().favoriteLocations) {
                if (loc.ID.equals(location.ID)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                sharedManager().favoriteLocations.add(location);
                sharedManager().saveFavoriteLocations();
                LPOAuthCredential credential = sharedManager().getStoredCredential();

                // Without a credential or access token the favourite is kept only on the device.
                if(credential != null && credential.accessToken != null)
                {
                    sharedManager().chargeFunctions.addFavoriteLocation(location.ID, credential.accessToken, new LanlaVio_2.CFAddFavoriteLocationListener() {
                        @Override
                        public void successful() {

                        }

                        @Override
                        public void failure(String error) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches the current user and stores it, first renewing an expired credential with its
     * refresh token; nothing runs unless a credential and user are stored.
     */
    public void refreshLoggedUser(final RefreshLoggedUserListener responseHandler)
    {
        if(getStoredCredential() != null && getLoggedUser() != null)
        {
            if(getStoredCredential().isExpired())
            {
                // The refresh token is exchanged for a new credential, and the user is then
                // fetched with the new access token.
                sharedManager().chargeFunctions.loadCredentialWithRefreshToken(getStoredCredential().refreshToken, new LanlaVio_2.CFCredentialListener() {
                    @Override
                    public void successful(final LPOAuthCredential credential) {

                        sharedManager().chargeFunctions.getUserWithAccessToken(credential.accessToken, new LanlaVio_2.CFUserListener() {
                            @Override
                            public void successful(CFUser user) {
                                // Credential and user are stored only after both calls succeed, so
                                // a failed user fetch leaves the old credential in place.
                                storeCredential(credential);
                                saveLoggedUser(user);
                                if(responseHandler != null)
                                    responseHandler.successful(user);
                            }
                            @Override
                            public void failure(Throwable error) {
                                if(responseHandler != null)
                                    responseHandler.failure(error);
                            }
                        });
                    }
                    @Override
                    public void failure(Throwable error) {
                        if(responseHandler != null)
                            responseHandler.failure(error);
                    }
                });
            }
            else
            {
                // For a valid credential only the user is fetched and saved; the credential is not
                // rewritten.
                sharedMyManager.chargeFunctions.getUserWithAccessToken(getStoredCredential().accessToken, new LanlaVio_2.CFUserListener() {
                    @Override
                    public void successful(CFUser user) {
                        saveLoggedUser(user);
                        if(responseHandler != null)
                            responseHandler.successful(user);
                    }
                    @Override
                    public void failure(Throwable error) {
                        if(responseHandler != null)
                            responseHandler.failure(error);
                    }
                });
            }

            LPOAuthCredential credential = sharedManager().getStoredCredential();
            sharedManager().chargeFunctions.getFriendsForAccessToken(credential.accessToken, new LanlaVio_2.CFFriendsListener() {
                @Override
                public void successful(ArrayList<CFUser> friendsList) {

                }

                @Override
                public void failure(Throwable error) {

                }
            });
        }
    }
    /**
     * Returns the user stored under "LoggedUser", or null if none is stored or parsing fails.
     */
    public CFUser getLoggedUser() {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("LoggedUser", null);

            if(value != null)
            {
                JSONObject object = new JSONObject(value);
                return new CFUser(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stores the user's JSON under "LoggedUser", replacing any earlier one.
     */
    public void saveLoggedUser(CFUser user)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONObject object = user.getJSONObject();
            String value = object.toString();
            prefsEditor.putString("LoggedUser", value);
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Removes the stored user and sessions in one commit, then the credential in a second commit
     * through deleteStoredCredential.
     */
    public void deleteLoggedUser()
    {
        SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.remove("LoggedUser");
        prefsEditor.remove("Sessions");
        prefsEditor.commit();
        deleteStoredCredential();
    }

    /**
     * Returns the stored "salt:hash" text, not the password itself; null when nothing has been
     * saved.
     */
    public String getUserPassword()
    {
        String password = null;
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            password = sharedPreferences.getString("UserPassword", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return password;
    }
    /**
     * Rebuilds the hash from the given password and the stored salt, then compares the full
     * "salt:hash" texts.
     */
    public boolean isUserPassword(String pass)
    {
        try {
            String stored = getUserPassword();
            // The salt is the Base64 text before the first colon; if there is no colon,
            // substring(0, -1) throws and the method returns false.
            return stored != null && stored.equals(hashPassword(pass, Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    // Only a salted hash of the password is kept, as "salt:hash" in Base64.
    private static String hashPassword(String pass, byte[] salt) throws GeneralSecurityException
    {
        // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit (32-byte) key; with a 16-byte salt
        // the result is 24 + 1 + 44 = 69 characters.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }
    /**
     * Hashes the password with a new salt and stores the result under "UserPassword".
     */
    public void saveUserPassword(String pass)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            byte[] salt = new byte[16];
            // A fresh 16-byte random salt per save means the same password gives different stored
            // text, so checks must go through isUserPassword.
            new SecureRandom().nextBytes(salt);
            prefsEditor.putString("UserPassword", hashPassword(pass, salt));
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the credential's JSON under "StoreCredential"; refreshLoggedUser calls this after a
     * renewal.
     */
    public void storeCredential(LPOAuthCredential credential) {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            JSONObject object = credential.getJSONObject();
            String value = object.toString();
            prefsEditor.putString("StoreCredential", value);
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns the credential from "StoreCredential", or null if absent or unparsable; refresh
     * methods call it repeatedly and get a new object each time.
     */
    public LPOAuthCredential getStoredCredential() {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);

            String value = sharedPreferences.getString("StoreCredential", null);

            if(value != null)
            {
                JSONObject object = new JSONObject(value);
                return new LPOAuthCredential(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Removes only the credential; the stored user is left unless deleteLoggedUser is used.
     */
    public void deleteStoredCredential() {
        SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.remove("StoreCredential");
        prefsEditor.commit();
    }

    /**
     * Builds a share address from a fixed base, the ShareLocationName string resource, a slash and
     * the location ID.
     */
    public String getShareURLForLocationID(String locationID)
    {
        return String.format(Locale.ENGLISH, "%s%s/%s", "https://frontend.example/", application.getResources().getString(R.string.ShareLocationName), locationID);
    }

    /**
     * True only when the whole text matches the platform's email address pattern.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Stores the current locationsMapType under "LocationsMapType".
     */
    public void saveLocationsMapType()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putInt("LocationsMapType", locationsMapType);
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Stores the current distanceUnit flag under "DistanceUnit".
     */
    public void saveDistanceUnit()
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putBoolean("DistanceUnit", distanceUnit);
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Reads "LocationsMapType" with a fallback of 1; on failure the field keeps its value.
     */
    public void loadLocationsMapType()
    {
        try {
            locationsMapType = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getInt("LocationsMapType", 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads "DistanceUnit" with a fallback of false; on failure the field keeps its value.
     */
    public void loadDistanceUnit()
    {
        try {
            distanceUnit = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getBoolean("DistanceUnit", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the array's JSON text under "ReportStatuses".
     */
    public void saveReportStatuses(JSONArray reportStatuses)
    {
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("ReportStatuses", reportStatuses.toString());
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses the text under "ReportStatuses" into a new array; returns null if reading or parsing
     * fails.
     */
    public JSONArray getReportStatuses()
    {
        try {
            String value = application.getApplicationContext().getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getString("ReportStatuses", null);
            return new JSONArray(value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback for refreshLoggedUser and for the token renewal step inside each refresh method.
     */
    public interface RefreshLoggedUserListener
    {
        void successful(CFUser user);
        void failure(Throwable error);
    }
    /**
     * Callback for refreshSessions, receiving the list just fetched and stored.
     */
    public interface RefreshSessionsListener
    {
        void successful(ArrayList<CFSession> sessionsList);
        void failure(Throwable error);
    }

    /**
     * Callback for refreshWallets, receiving the list just fetched and stored.
     */
    public interface RefreshWalletsListener
    {
        void successful(ArrayList<CFWallet> walletsList);
        void failure(Throwable error);
    }
    /**
     * Callback for refreshPaymentMethods, receiving the list just fetched, stored and reloaded.
     */
    public interface RefreshPaymentMethodsListener
    {
        void successful(ArrayList<CFPaymentMethod> paymentMethodsList);
        void failure(Throwable error);
    }
}
