/*
 * Opens or creates the SQLite file "MOBICARE_Cardio.db" at schema version 1 and defines five
 * tables: symptoms, activities, measurement info, records that point at a symptom and an activity
 * with start and end times, and ECG times. getInstance hands out one shared helper. The
 * constructor calls getWritableDatabase, so building the helper opens the file at once and runs
 * onCreate or onUpgrade inside it.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.storage.file.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
// ===========================================================
// Final Fields
// ===========================================================
	public static DatabaseHelper instance = null;
// ===========================================================
// Fields
// ===========================================================
// ===========================================================
// Constructors
// ===========================================================
	public static synchronized DatabaseHelper getInstance(Context context) {
		// Created lazily under the class lock, so only the first caller's Context is used and
		// Context arguments passed later are ignored.
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares 1 with the version stored in the file; raising this number
		// makes the next open call onUpgrade with the old and new numbers. The null factory
		// selects the default cursor.
		super(context, "MOBICARE_Cardio.db", null, 1);
		// Opening here rather than at the first query means schema creation runs in the
		// constructor and any SQL error is thrown from it.
		getWritableDatabase();
	}
// ===========================================================
// Specified Methods
// ===========================================================
	@Override
	public synchronized void close() {
		// super.close closes the database object this helper has opened.
		Logger.error("SQLiteManager", "close()");
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.error("SQLiteManager", "onCreate()");
		//Symptom
		StringBuffer sb = new StringBuffer();
		// IF NOT EXISTS lets these statements run again, as onUpgrade does, without failing on
		// tables that are already present.
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_SYMPTOM (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("SYMPTOM TEXT )");
		db.execSQL(sb.toString());
		//Activity
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_ACTIVITY (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("ACTIVITY TEXT )");
		db.execSQL(sb.toString());
		//Measurement
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_MEASUREMENT_INFO (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("MEASUREMENT_CODE TEXT, ");
		sb.append("DEVICE_CODE TEXT, ");
		sb.append("PATIENT_CODE TEXT, ");
		sb.append("DISEASE_CODE TEXT, ");
		sb.append("FIRST_NAME TEXT, ");
		sb.append("LAST_NAME TEXT, ");
		sb.append("BIRTHDAY TEXT, ");
		sb.append("PHONE_NUMBER TEXT, ");
		// Stored as an INTEGER, unlike the TEXT columns above.
		sb.append("MEASUREMENT_STATUS INTEGER )");
		db.execSQL(sb.toString());
		//Record
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_RECORD (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// SQLite checks these references only when foreign key support is on for the connection,
		// and nothing in this class turns it on.
		sb.append("SYMPTOM_ID INTEGER REFERENCES PATIENT_SYMPTOM(ID), ");
		sb.append("ACTIVITY_ID INTEGER REFERENCES PATIENT_ACTIVITY(ID), ");
		sb.append("START_TIME TEXT, ");
		sb.append("END_TIME TEXT )");
		db.execSQL(sb.toString());
		//Last Time
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ECG_LAST_TIME (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("ECG_TIME TEXT )");
		db.execSQL(sb.toString());
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Logger.error("SQLiteManager", "onOpen()");
		// The superclass hook must still run after the log line.
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.error("SQLiteManager", "onUpgrade()");
		//Symptom
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_SYMPTOM (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("SYMPTOM TEXT )");
		db.execSQL(sb.toString());
		//Activity
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_ACTIVITY (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("ACTIVITY TEXT )");
		db.execSQL(sb.toString());
		//Measurement
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_MEASUREMENT_INFO (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("MEASUREMENT_CODE TEXT, ");
		sb.append("DEVICE_CODE TEXT, ");
		sb.append("PATIENT_CODE TEXT, ");
		sb.append("DISEASE_CODE TEXT, ");
		sb.append("FIRST_NAME TEXT, ");
		sb.append("LAST_NAME TEXT, ");
		sb.append("BIRTHDAY TEXT, ");
		sb.append("PHONE_NUMBER TEXT, ");
		sb.append("MEASUREMENT_STATUS INTEGER )");
		db.execSQL(sb.toString());
		//Record
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS PATIENT_RECORD (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// Only this version of the table adds ON DELETE CASCADE. Because of IF NOT EXISTS, an
		// existing PATIENT_RECORD keeps its old definition, so the cascade applies only where the
		// table is first made here.
		sb.append("SYMPTOM_ID INTEGER REFERENCES PATIENT_SYMPTOM(ID) ON DELETE CASCADE, ");
		sb.append("ACTIVITY_ID INTEGER REFERENCES PATIENT_ACTIVITY(ID) ON DELETE CASCADE, ");
		sb.append("START_TIME TEXT, ");
		sb.append("END_TIME TEXT )");
		db.execSQL(sb.toString());
		//Last Time
		sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ECG_LAST_TIME (");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("ECG_TIME TEXT )");
		db.execSQL(sb.toString());
		// All five tables exist by this point, so the IF NOT EXISTS statements in onCreate leave
		// the schema as the block above made it.
		onCreate(db);
	}
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================
}
