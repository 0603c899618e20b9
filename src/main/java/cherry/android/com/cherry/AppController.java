package cherry.android.com.cherry;

import Models.ImageContainer;
import Models.Inspection;
import Models.User;
import Models.VehicleModelPopup;

import Utils.CherryAPI;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * <h2>Introduction</h2>
 * AppController is used across the app to store relevant information that will be used throughout the lifetime of the application.
 * <p>
 *     Some items that are stored here are:
 *     <ul>
 *         <li>Remembered preferences</li>
 *         <li>Authentication</li>
 *         <li>Boolean Flags</li>
 *         <li>Inspections and the selected inspection</li>
 *         <li>Debug utilities</li>
 *     </ul>
 */
public class AppController extends Application{

    /**
     * Tag used for trace logging
     */
    public static final String LOG_TAG = "LOG TRACE";

    /**
     * Flag indicating whether or not this is a trial session
     */
    public static boolean isTrial;

    protected static final String BACKGROUND_INSPECTION = "BACKGROUND_INSPECTION";

    /**
     * Debug flag, always false
     */
    public static final boolean debug = false;

    public static boolean debug_live;

    /**
     * Test flag, always false
     */
    public static final boolean isTest = false;




    /**
     * List of vehicles found
     *
     * @see List
     * @see ArrayList
     */
    public static List<VehicleModelPopup> vehicles_found = new ArrayList<>();



    public static long startTime;
    protected static long lastTime;

    /**
     * Storage variable used to pass data objects around.
     * Only a single {@link ImageContainer} can be stored
     * @link #setImageContainer(ImageContainer imageContainer)
     * @see ImageContainer
     */
    protected static ImageContainer imageContainer;

    /**
     * Inspections held in memory and the index of the selected one
     */
    protected static ArrayList<Inspection> inspections = new ArrayList<>();
    protected static int selectedInspectionIndex = 0;



    public static AppCompatActivity past_activity;

    public static String pictureImagePath;

    /**
     * Flag indicating whether or not function reports are allowed. See {@link #functionReport()}
     */
    protected static boolean isLogging;

    /**
     * Flag indicating whether or not time reports are allowed. See {@link #logTimes()}
     */
    protected static boolean isLoggingTimes;


    /**
     * Singleton instance of AppController
     */
    protected static AppController mInstance;


    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Turns on/off various logger functions
        isLogging = false;
        isLoggingTimes =  false;
        // elapsedRealtime is one clock for every thread and keeps counting while a thread waits.
        startTime = SystemClock.elapsedRealtime();
        // getInstance and getContext return null until this line has run.
        mInstance = this;
        // getAuth_token and getCurrentUser read preferences through this field, so they only work
        // after onCreate.
        context = getApplicationContext();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * @return Ask SharedPrefs if the user wished to be remembered,
     *          also loads the force dev flag if indeed we dont want to be forgotten.
     *
     * <p>Does NOT check for authentication token</p>
     * @see SharedPreferences
     */
    public static boolean rememberUser(Context context){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        boolean remember_user = r.getBoolean("remember_user", false);

        if (remember_user) {
            // forceDev is loaded only for a remembered user; otherwise CherryAPI.forceDev keeps
            // whatever value it already had.
            CherryAPI.forceDev = r.getBoolean("force_dev", false);
        }
        return remember_user;
    }

    /**
     * Persists the remember_user / forceDev variables
     * @param context
     * @param remember_user
     */
    public static void setRememberUser(Context context, boolean remember_user){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = r.edit();

        editor.putBoolean("remember_user", remember_user);
        // The current forceDev is written even when remember_user is false.
        editor.putBoolean("force_dev", CherryAPI.forceDev);

        editor.apply();
    }

    /**
     *
     * @return whether or not an user is logged in by checking if we have a previously stored authentication
     * token
     * @see SharedPreferences
     */
    public static boolean isUserLoggedIn(Context context){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        String auth_token = r.getString("auth_token", null);
        return auth_token != null;
    }

    /**
     *
     * @return Cached authentication token
     */
    public static String getAuth_token(){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null once clearCurrentUser has run or before any user with a token was saved.
        return r.getString("auth_token", null);
    }

    /**
     * @return Cached user stored in the shared preferences
     * @see User
     * @see SharedPreferences
     */
    public static User getCurrentUser(){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = r.getString("user", null);
        // Gson returns null for a null string, so this is null when no user is stored.
        return gson.fromJson(json, User.class);
    }

    /**
     * Set the currently logged in user and persists the information
     *
     * @param user - Cherry User
     * @param context - app context
     * @see User
     */
    public static void setCurrentUser(User user, Context context){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = r.edit();
        // A user without a token leaves the previously stored auth_token in place, so the login
        // state survives the update. The user must not be null.
        if (user.getAuth_token() != null) {
            editor.putString("auth_token", user.getAuth_token());

        }

        String json = gson.toJson(user);
        editor.putString("user", json);

        editor.apply();
    }

    /**
     * destroys user information
     */
    public static void clearCurrentUser(Context context){
        SharedPreferences r = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = r.edit();
        // A null value removes the key, so isUserLoggedIn returns false afterwards.
        editor.putString("auth_token", null);
        editor.putString("user", null);


        editor.apply();

    }
    public static ArrayList<Inspection> getInspections() {
        // setInspections may store null; this recreates an empty list in that case.
        if (inspections == null) {
            inspections = new ArrayList<>();
        }
        return inspections;
    }

    public static void setInspections(ArrayList<Inspection> inspections) {
        AppController.inspections = inspections;
    }

    /**
     * Uses the stored list directly, so it must not be null here. Known ids are replaced in place
     * and new ones appended in order. With incoming ids A, B, A, the second A overwrites the first
     * one just appended.
     */
    public static void appendInspections(ArrayList<Inspection> inspections) {
        for (Inspection i : inspections) {
            if (!hasInspection(i)){
                AppController.inspections.add(i);
            }
        }
    }

    /**
     * Replaces the stored inspection with the same id, if any.
     * @return whether an inspection with the same id was found
     */
    protected static boolean hasInspection(Inspection inspection) {
        for (int i = 0; i < inspections.size(); i++) {
            if (inspection.getId().equals(inspections.get(i).getId())) {
                inspections.set(i, inspection);
                return true;
            }
        }

        return false;
    }

    public static Inspection getSelectedInspection() {
        if (inspections == null || inspections.isEmpty()) {
            return null;
        }
        // Only emptiness is checked; selectedInspectionIndex must still be below the list size.
        return inspections.get(selectedInspectionIndex);
    }

    public static void setSelectedInspection(int selectedInspectionIndex) {
        AppController.selectedInspectionIndex = selectedInspectionIndex;
    }

    public static int getSelectedInspectionIndex() {
        return selectedInspectionIndex;
    }

    /**
     * Utility function to conveniently log the current function being executed
      */
   public static void functionReport(){
        if (isLogging){
            // Index 1 of the stack trace is the method that called functionReport.
            Log.v(LOG_TAG, new Exception().getStackTrace()[1].getClassName() + ": " + new Exception().getStackTrace()[1].getMethodName());
            if (isLoggingTimes) {
                logTimes();
            }
        }

    }

    public static void logTimes(){
        Log.d(LOG_TAG, "Time since last Item Logged: " + timeSinceLast() + " ms");
        // The gap is computed before lastTime is reset. lastTime starts at 0, so the first report
        // shows the whole time since boot.
        lastTime = SystemClock.elapsedRealtime();
    }

    protected static String timeSinceLast() {
        long timeLast = SystemClock.elapsedRealtime();
        String time = String.valueOf(timeLast - lastTime);
        return time;
    }

    protected static String timeSinceLoad() {
        long timeLast = SystemClock.elapsedRealtime();
        String time = String.valueOf(timeLast - startTime);
        return time;
    }


    /**
     *
     * @return see class description of {@link AppController#imageContainer}
     * @see ImageContainer
     */
    public static ImageContainer getImageContainer() {
        return imageContainer;
    }

    /**
     *
     * @param imageContainer see class description of {@link AppController#imageContainer}
     * @see ImageContainer
     */
    public static void setImageContainer(ImageContainer imageContainer) {
        AppController.imageContainer = imageContainer;
    }

    /**
     * Hides the soft keyboard from the activity's window.
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static Context getContext(){
        // Returns the Application itself, not the stored context field.
        return mInstance;
    }

}
