/*
 * Keeps a local SQLite copy of four tables: states, insurances, provider types and the patient.
 * Reference lists arrive as model lists, are inserted one row at a time, and are read back as
 * fresh model objects. The delete and count methods let callers clear or measure a table before
 * reloading it. The schema is built once in onCreate, and any version change drops and rebuilds
 * every table. After a list is stored, the create methods clear a static flag on MainActivity.
 * getStates clears the same flag.
 */
package com.valtavio.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtavio.android.MainActivity;
import com.valtavio.model.Insurances;
import com.valtavio.model.Patient;
import com.valtavio.model.ProviderType;
import com.valtavio.model.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "valtavio_db";

    // Table Names
    private static final String TABLE_States = "states";
    private static final String TABLE_Insurances = "insurances";
    private static final String TABLE_PATIENT = "patient";
    private static final String TABLE_ProviderType = "provider_type";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_NAME = "name";
    private static final String KEY_CODE = "code";
    /**
     * Holds the id that the model object carries, apart from the local id primary key.
     * getProvdierType and getInsurances read this column back as the object's id.
     */
    private static final String KEY_SQL_ID = "sql_id";

    // Patient Table - column names
    private static final String KEY_firstName = "first_name";
    private static final String KEY_lastName = "last_name";
    private static final String KEY_middleName = "middle_name";
    private static final String KEY_birthday = "birthday";
    private static final String KEY_gender = "gender";
    private static final String KEY_country = "country";
    private static final String KEY_state = "state";
    private static final String KEY_city = "city";
    private static final String KEY_streetNumber = "street_number";
    private static final String KEY_zipCode = "zip_code";
    private static final String KEY_longitude = "long";
    private static final String KEY_Latitude = "lat";
    private static final String KEY_insuranceId = "insurance_id";
    private static final String KEY_nationalNumber = "national_number";
    private static final String KEY_email = "email";
    private static final String KEY_authenticationToken = "authentication_token";
    private static final String KEY_language = "lang";

    // Table Create Statements

    private static final String CREATE_TABLE_STATES = "CREATE TABLE "
            + TABLE_States + "(" + KEY_NAME
            + " TEXT," + KEY_CODE + " TEXT, "+KEY_SQL_ID+" INTEGER)";

    /**
     * The insurance and provider type tables have the same shape. Their inserts never set id, so
     * SQLite fills the INTEGER PRIMARY KEY from the rowid.
     */
    private static final String CREATE_TABLE_INSUREANCE = "CREATE TABLE "
            + TABLE_Insurances + "(" + KEY_ID
            + " INTEGER PRIMARY KEY,"+ KEY_NAME + " TEXT , "+KEY_SQL_ID+" INTEGER)";

    private static final String CREATE_TABLE_PROVIDER_TYPE = "CREATE TABLE "
            + TABLE_ProviderType + "(" + KEY_ID
            + " INTEGER PRIMARY KEY,"+ KEY_NAME + " TEXT , "+KEY_SQL_ID+" INTEGER)";

    /**
     * Every patient column is TEXT except id and created_at, and created_at holds the string built
     * by getDateTime.
     */
    private static final String CREATE_TABLE_PATIENT = "CREATE TABLE "
            + TABLE_PATIENT + "(" + KEY_ID
            + " INTEGER PRIMARY KEY," + KEY_firstName
            + " TEXT," + KEY_lastName + " TEXT," + KEY_middleName
            + " TEXT," + KEY_birthday + " TEXT," + KEY_gender
            + " TEXT," + KEY_country + " TEXT," + KEY_state
            + " TEXT," + KEY_city + " TEXT," + KEY_streetNumber
            + " TEXT," + KEY_zipCode + " TEXT," + KEY_longitude
            + " TEXT," + KEY_Latitude + " TEXT," + KEY_language
            + " TEXT," + KEY_insuranceId + " TEXT,"+ KEY_nationalNumber
            + " TEXT," +  KEY_email + " TEXT," + KEY_authenticationToken
            + " TEXT," + KEY_CREATED_AT + " DATETIME" + ")";

    public DatabaseHelper(Context context) {
        // The null factory selects the default cursor. If an installed database has a different
        // stored version, SQLiteOpenHelper runs onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet. A change to the CREATE strings
        // reaches existing installs only when DATABASE_VERSION is raised. The states table has no
        // primary key, so a second createStates without deleteStates first adds every row again.
        db.execSQL(CREATE_TABLE_STATES);
        db.execSQL(CREATE_TABLE_INSUREANCE);
        db.execSQL(CREATE_TABLE_PROVIDER_TYPE);
        db.execSQL(CREATE_TABLE_PATIENT);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_States);
        // Any version change lands here and drops all four tables, so the cached lists and the
        // stored patient are lost before onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Insurances);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ProviderType);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATIENT);

        // create new tables
        onCreate(db);
    }

    public boolean deleteStates() {

        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("deleteStates", "DONE !");
        // A null where clause deletes every row and returns how many were removed. The result is
        // true only if at least one row existed, so an empty table gives false. The log line above
        // prints whatever the outcome.
        return db.delete(TABLE_States, null, null) > 0;
    }

    public boolean deleteProviderType() {

        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("deleteProviderType", "DONE !");
        return db.delete(TABLE_ProviderType, null, null) > 0;
    }

    public boolean deleteInsurances() {

        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("deleteInsurances", "DONE !");
        return db.delete(TABLE_Insurances, null, null) > 0;
    }

    public void createStates(ArrayList<State> states) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Each insert commits on its own, because no transaction wraps the loop. Only name and
            // code are stored, so sql_id stays NULL for states.
            for (int i = 0; i < states.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, states.get(i).getName());
                values.put(KEY_CODE, states.get(i).getCode());
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so one bad row
                // does not stop the loop or block the flag reset below.
                db.insert(TABLE_States, null, values);
            }
            Log.d("createStates", "DONE !");
            // The flag is cleared only when the loop finishes without a SQLiteException. On the
            // catch path it keeps its previous value.
            MainActivity.states=false;

        } catch (SQLiteException e) {

            e.printStackTrace();
        }
    }

    public String createPatient(Patient patient) {
        SQLiteDatabase db = this.getWritableDatabase();

        String token = null;

        try {

            ContentValues values = new ContentValues();
            // The patient id is written as the primary key. If a row with the same id already
            // exists, insert returns -1 and the old row stays unchanged.
            values.put(KEY_ID, patient.getId());
            values.put(KEY_firstName, patient.getFirstName());
            values.put(KEY_lastName, patient.getLastName());
            values.put(KEY_middleName, patient.getMiddleName());
            values.put(KEY_birthday, patient.getBirthday());
            values.put(KEY_gender, patient.getGender());
            values.put(KEY_country, patient.getCountry());
            values.put(KEY_state, patient.getState());
            values.put(KEY_city, patient.getCity());
            values.put(KEY_streetNumber, patient.getStreetNumber());
            values.put(KEY_zipCode, patient.getZipCode());
            values.put(KEY_longitude, patient.getLongitude());
            values.put(KEY_Latitude, patient.getLatitude());
            values.put(KEY_insuranceId, patient.getInsuranceId());
            values.put(KEY_nationalNumber, patient.getNationalNumber());
            values.put(KEY_email, patient.getEmail());
            values.put(KEY_authenticationToken,
                    patient.getAuthenticationToken());
            values.put(KEY_language, patient.getLanguage());
            // Stamped with the device clock at insert time, not taken from the patient object.
            values.put(KEY_CREATED_AT, getDateTime());

            // insert row
            db.insert(TABLE_PATIENT, null, values);


            // The returned token comes from the patient object, not from the database. It is
            // returned even when insert returned -1, and stays null only if a SQLiteException is
            // caught first.
            token = patient.getAuthenticationToken();

        } catch (SQLiteException e) {

            e.printStackTrace();
        }
        return token;
    }

    public void createProviderTypes(ArrayList<ProviderType> providerTypes) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (int i = 0; i < providerTypes.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, providerTypes.get(i).getName());
                // The model id goes to sql_id, while the local id column is assigned by SQLite.
                values.put(KEY_SQL_ID, providerTypes.get(i).getId());
                db.insert(TABLE_ProviderType, null, values);
            }
            Log.d("createProviderTypes", "DONE !");
            // Cleared only after every provider type has gone through the loop without a
            // SQLiteException.
            MainActivity.speciality=false;
        } catch (SQLiteException e) {

            e.printStackTrace();
        }
    }

    public void createInsurances(ArrayList<Insurances> insurances) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (int i = 0; i < insurances.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, insurances.get(i).getName());
                values.put(KEY_SQL_ID, insurances.get(i).getId());
                db.insert(TABLE_Insurances, null, values);
            }
            Log.d("createInsurances", "DONE !");
            MainActivity.insurances=false;

        } catch (SQLiteException e) {

            e.printStackTrace();
        }
    }

    public ArrayList<State> getStates() {
        ArrayList<State> states = new ArrayList<State>();
        String selectQuery = "SELECT  * FROM " + TABLE_States;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // Column positions are looked up by name with getColumnIndex, so the order of columns in
        // SELECT * does not matter.
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            // moveToFirst returns false on an empty table, so the caller gets an empty list, never
            // null.
            do {

                State state = new State();

                state.setCode(c.getString(c.getColumnIndex(KEY_CODE)));
                state.setName(c.getString(c.getColumnIndex(KEY_NAME)));

                states.add(state);
            } while (c.moveToNext());
        }
        // The cursor is closed before returning, but the database stays open for later calls on
        // this helper.
        c.close();
        Log.d("getStates", "GOT !");
        // Reading the states clears MainActivity.states too, the same flag createStates clears.
        MainActivity.states=false;
        return states;
    }
    public ArrayList<ProviderType> getProvdierType() {
        ArrayList<ProviderType> provdierTypes = new ArrayList<ProviderType>();
        String selectQuery = "SELECT  * FROM " + TABLE_ProviderType;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {

                ProviderType provdierType = new ProviderType();

                // The id comes from sql_id, not from the local primary key.
                provdierType.setId(c.getInt(c.getColumnIndex(KEY_SQL_ID)));
                provdierType.setName(c.getString(c.getColumnIndex(KEY_NAME)));

                provdierTypes.add(provdierType);
            } while (c.moveToNext());
        }
        c.close();
        Log.d("getProvdierType", "GOT !");
        return provdierTypes;
    }

    public ArrayList<Insurances> getInsurances() {
        ArrayList<Insurances> insurances = new ArrayList<Insurances>();
        String selectQuery = "SELECT  * FROM " + TABLE_Insurances;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {

                Insurances insurance = new Insurances();

                insurance.setId(c.getInt(c.getColumnIndex(KEY_SQL_ID)));
                insurance.setName(c.getString(c.getColumnIndex(KEY_NAME)));

                insurances.add(insurance);
            } while (c.moveToNext());
        }
        c.close();
        Log.d("getInsurances", "GOT !");
        return insurances;
    }

    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so this may open it only to
        // close it. The next get...Database call reopens it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * get datetime
     */
    private String getDateTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // 24-hour pattern gives 19 characters, so stored values sort as text in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public int getStatesCount() {
        String countQuery = "SELECT  * FROM " + TABLE_States;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        // getCount on a SELECT * cursor gives the number of rows. An empty table gives 0.
        int count = cursor.getCount();
        cursor.close();
        Log.d("Number of States\t ", String.valueOf(count));
        return count;
    }
    public int getInsurancesCount() {
        String countQuery = "SELECT  * FROM " + TABLE_Insurances;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        Log.d("Number of Insurances ", String.valueOf(count));
        return count;
    }
    public int getProviderTypeCount() {
        String countQuery = "SELECT  * FROM " + TABLE_ProviderType;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        Log.d("Number of ProviderType ", String.valueOf(count));
        return count;
    }

}
