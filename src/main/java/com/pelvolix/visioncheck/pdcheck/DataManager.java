/*
 * Keeps one process-wide store for the user's profile and saved pupil-distance results, backed by
 * a private SharedPreferences file, along with unsaved fields for the test in progress. The
 * constructor loads every persisted value into memory once. Each setter commits to disk and then
 * updates the cached field, so getters never touch disk. Other classes in the package write
 * measurements straight into the package-private test fields, and saveResult copies them into the
 * persisted ones. getInstance(Context) must run before the no-argument getInstance.
 */
package com.pelvolix.visioncheck.pdcheck;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvolix.visioncheck.pdcheck.utils.DateUtils;

public class DataManager {
    public static String KEY_LAST_TEST_TIME = "lastTestTime";
    public static String KEY_SINGLE_PD = "singlePD";

    private static String KEY_FIRST_NAME = "firstName";
    private static String KEY_LAST_NAME = "lastName";
    private static String KEY_EMAIL_ADDRESS = "emailAddress";
    private static String KEY_TOKEN = "token";
    private static String KEY_CUSTOMER_ID = "customerID";
    private static String KEY_DUAL_LEFT_PD = "dualLeftPD";
    private static String KEY_DUAL_RIGHT_PD = "dualRightPD";
    private static String KEY_NEAR_PD = "nearPD";
    private static String KEY_SN = "SN";

    /**
     * This names the preferences file holding every persisted key; clear() wipes the whole file.
     */
    private static final String PREF_NAME = "com.pelvolix.pd.result";

    private static DataManager sInstance;
    private final SharedPreferences sharedPreferences;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String token;
    private int customerID;
    private float singlePD;
    private float dualLeftPD;
    private float dualRightPD;
    private float nearPD;
    private String lastTestTime;
    private String SN;

    static final float distanceBetweenFrameAndEyes = 13f;
    /**
     * 14 inches times 25.4 gives the 355.6 here.
     */
    static final float reading_pd_distance = 355.6f; // 14inch
    static final float minPD = 40f;
    static final float maxPD = 80f;
    static final float eyeballRadius = 12f;

    static final double anchorDistanceLeftRight = 129; // mm
    static final double anchorDistanceLeftMiddle = 65.304; // mm
    static final double anchorDistanceMiddleRight = anchorDistanceLeftMiddle; // mm

    /**
     * These hold working state for the current test and are never persisted. resetTestData returns
     * most of them to these defaults but leaves deviceOrientation, fov and the four screen-size
     * fields untouched.
     */
    String deviceOrientation = "Portrait";
    float current_pd = 0;
    float reading_pd = 0;
    float distance_pd = 0;
    float left_pd = 0;
    float right_pd = 0;
    float face_distance = 0;
    int fov = 0;
    boolean mUseFrontCamera = false;
    String markerPosAuto = "";
    String markerPosManual = "";
    public int mWidthPixels = 0;
    public int mHeightPixels = 0;
    public int mWidthMM = 0;
    public int mHeightMM = 0;

    private DataManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Only the first caller's context is used to open preferences; later contexts are ignored. The
     * method is synchronized so that two threads cannot create two instances.
     */
    public static synchronized DataManager getInstance(Context context){
        if (sInstance == null){
            sInstance = new DataManager(context);
        }
        return sInstance;
    }

    /**
     * This overload throws rather than creating an instance, because without a Context the
     * preferences file can't be opened.
     */
    public static synchronized DataManager getInstance(){
        if (sInstance == null){
            throw new IllegalStateException(DataManager.class.getSimpleName() +
                    " is not initialized, call getInstance(Context) first.");
        }
        return sInstance;
    }

    private void load() {
        firstName = sharedPreferences.getString(KEY_FIRST_NAME, "");
        lastName = sharedPreferences.getString(KEY_LAST_NAME, "");
        emailAddress = sharedPreferences.getString(KEY_EMAIL_ADDRESS, "");
        token = sharedPreferences.getString(KEY_TOKEN, "");
        // A value of -1 means no customer ID is stored, and clear() resets the field to -1 as
        // well. The empty string and 0 defaults mean nothing is stored.
        customerID = sharedPreferences.getInt(KEY_CUSTOMER_ID, -1);
        singlePD = sharedPreferences.getFloat(KEY_SINGLE_PD, 0);
        dualLeftPD = sharedPreferences.getFloat(KEY_DUAL_LEFT_PD, 0);
        dualRightPD = sharedPreferences.getFloat(KEY_DUAL_RIGHT_PD, 0);
        nearPD = sharedPreferences.getFloat(KEY_NEAR_PD, 0);
        lastTestTime = sharedPreferences.getString(KEY_LAST_TEST_TIME, "");
        SN = sharedPreferences.getString(KEY_SN, "");
    }

    public boolean saveResult() {
        // A distance PD of zero or less means no finished measurement, so nothing is written and
        // the method returns false. Otherwise each setter commits on its own, which makes five
        // separate disk writes, and the timestamp comes from DateUtils.getNowTime.
        if (distance_pd > 0) {
            setSinglePD(distance_pd);
            setDualLeftPD(left_pd);
            setDualRightPD(right_pd);
            setNearPD(reading_pd);
            setLastTestTime(DateUtils.getNowTime());
            return true;
        }
        else
            return false;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // commit() writes synchronously on the calling thread and its boolean result is dropped,
        // so the field is updated even if the write fails. The other setters follow the same
        // pattern.
        sharedPreferences.edit().putString(KEY_FIRST_NAME, firstName).commit();
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        sharedPreferences.edit().putString(KEY_LAST_NAME, lastName).commit();
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        sharedPreferences.edit().putString(KEY_EMAIL_ADDRESS, emailAddress).commit();
        this.emailAddress = emailAddress;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        sharedPreferences.edit().putString(KEY_TOKEN, token).commit();
        this.token = token;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        sharedPreferences.edit().putInt(KEY_CUSTOMER_ID, customerID).commit();
        this.customerID = customerID;
    }

    public float getSinglePD() {
        return singlePD;
    }

    public void setSinglePD(float singlePD) {
        sharedPreferences.edit().putFloat(KEY_SINGLE_PD, singlePD).commit();
        this.singlePD = singlePD;
    }

    public float getDualLeftPD() {
        return dualLeftPD;
    }

    public void setDualLeftPD(float dualLeftPD) {
        sharedPreferences.edit().putFloat(KEY_DUAL_LEFT_PD, dualLeftPD).commit();
        this.dualLeftPD = dualLeftPD;
    }

    public float getDualRightPD() {
        return dualRightPD;
    }

    public void setDualRightPD(float dualRightPD) {
        sharedPreferences.edit().putFloat(KEY_DUAL_RIGHT_PD, dualRightPD).commit();
        this.dualRightPD = dualRightPD;
    }

    public float getNearPD() {
        return nearPD;
    }

    public void setNearPD(float nearPD) {
        sharedPreferences.edit().putFloat(KEY_NEAR_PD, nearPD).commit();
        this.nearPD = nearPD;
    }

    public String getLastTestTime() {
        return lastTestTime;
    }

    public void setLastTestTime(String lastTestTime) {
        sharedPreferences.edit().putString(KEY_LAST_TEST_TIME, lastTestTime).commit();
        this.lastTestTime = lastTestTime;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        sharedPreferences.edit().putString(KEY_SN, SN).commit();
        this.SN = SN;
    }

    public String floatToString(float value) {
        // String.format uses the default locale, so 63.456f gives "63.46", or "63,46" where the
        // decimal mark is a comma.
        return String.format("%.2f", value);
    }

    public void resetTestData ()
    {
        current_pd = 0;
        reading_pd = 0;
        distance_pd = 0;
        left_pd = 0;
        right_pd = 0;
        face_distance = 0;
        mUseFrontCamera = false;
        markerPosAuto = "";
        markerPosManual = "";
    }

    /**
     * The cached fields go back to the defaults that load() would read from an empty file, and the
     * test state is reset. The method returns whether the wipe of the preferences file committed.
     */
    public boolean clear() {
        emailAddress = "";
        firstName = "";
        lastName = "";
        token = "";
        customerID = -1;
        singlePD = 0;
        dualLeftPD = 0;
        dualRightPD = 0;
        nearPD = 0;
        lastTestTime = "";
        SN = "";

        resetTestData ();

        return sharedPreferences.edit().clear().commit();
    }
}
