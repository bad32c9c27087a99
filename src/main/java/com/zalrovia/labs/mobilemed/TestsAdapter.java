/*
 * Builds and reads the local SQLite database of lab tests. When the constructor cannot open the
 * database file, it creates an empty one, overwrites it with a bundled raw database, then empties
 * the tests table and refills it by running each non-blank line of three raw SQL resources as a
 * statement. Callers then call openDataBase, which holds the single read-write handle used by the
 * query methods, the transaction methods and the CSV insert; close releases it. The static CSV
 * parser turns one text row into values in the order of columnArray's 50 columns, which
 * insertRowFromCsvString writes as one row.
 */
package com.zalrovia.labs.mobilemed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Uses SQLiteOpenHelper mainly to create the file through getReadableDatabase. The schema comes
 * from the copied file, so onCreate and onUpgrade do nothing.
 */
public class TestsAdapter extends SQLiteOpenHelper {

    /**
     * Column and table names are built into the SQL text below, and activities use them to map
     * cursor columns to views.
     */
    public static final String TEST_TABLE_NAME = "tests";
    public static final String TEST_ID_FIELD = "_id";
    public static final String TEST_NAME_FIELD = "name";
    public static final String TEST_LAST_UPDATED_FIELD = "m_date_mod";
    public static final String TEST_MNEMONIC_FIELD = "mnemonic";
    public static final String TEST_INCLUDES_FIELD = "includes";
    public static final String TEST_DEPARTMENT_FIELD = "department";
    /**
     * Incremented once for each non-empty row the parser sees and written into that row's first
     * field. It is shared by every instance, and nothing in this class resets it.
     */
    public static int count = 0;


    public static final String TEST_PREFERRED_VOLUME_FIELD = "preferredvolume";
    public static final String TEST_GUIDELINES_FIELD = "guidelines";
    public static final String TEST_SYNONYMS_FIELD = "synonyms";
    public static final String TEST_SPECIMEN_FIELD = "specimen";
    public static final String TEST_STABILITY_FIELD = "stability";
    public static final String TEST_PATIENT_PREPARATION_FIELD = "patientpreparation";
    public static final String TEST_COLLECT_FIELD = "collect";
    public static final String TEST_HANDLING_FIELD = "handling";
    public static final String TEST_MINIMUM_VOLUME_FIELD = "minimumvolume";
    public static final String TEST_TRANSPORT_FIELD = "transport";
    public static final String TEST_REJECTION_CRITERIA_FIELD = "rejectioncriteria";
    public static final String TEST_NOTE_FIELD = "note";
    public static final String TEST_TEST_PERFORMED_FIELD = "test_performed";
    public static final String TEST_REPORTED_FIELD = "reported";
    public static final String TEST_METHOD_FIELD = "method";
    public static final String TEST_REFERRAL_FIELD = "referral";
    public static final String TEST_REFERENCE_FIELD = "reference";
    public static final String TEST_REFERENCE2_FIELD = "reference2";
    public static final String TEST_THERAPEUTIC_FIELD = "therapeutic";
    public static final String TEST_THERAPEUTIC2_FIELD = "therapeutic2";
    public static final String TEST_TOXIC_FIELD = "toxic";
    public static final String TEST_TOXIC2_FIELD = "toxic2";
    public static final String TEST_CRITICAL_VALUES_FIELD = "critical_values";
    public static final String TEST_CRITICAL_VALUES2_FIELD = "critical_values2";
    public static final String TEST_CPT_FIELD = "cpt";
    public static final String TEST_INFO_FIELD = "info";
    public static final String TEST_STAT_FIELD = "stat";
    public static final String TEST_SUPPLYITEMNUMBER_FIELD = "supplyItemNumber";
    public static final String TEST_BP_DESCRIPTION_FIELD = "bp_description";
    public static final String TEST_BP_PATIENT_PREPARATION_FIELD = "bp_patient_preparation";
    public static final String TEST_BP_AVAILABILITY_FIELD = "bp_availability";
    public static final String TEST_BP_STORAGE_FIELD = "bp_storage";
    public static final String TEST_BP_EXPIRATION_FIELD = "bp_expiration";
    public static final String TEST_BP_REPORTED_FIELD = "bp_reported";
    public static final String TEST_BP_COMMENT_FIELD = "bp_comment";
    public static final String TEST_BP_USE_FIELD = "bp_use";
    public static final String TEST_BP_LIMITATIONS_FIELD = "bp_limitations";
    public static final String TEST_BP_DOSAGE_FIELD = "bp_dosage";
    public static final String TEST_BP_ADMINISTRATION_FIELD = "bp_administration";
    
    // column order of a CSV row, used by insertRowFromCsvString
    private final String[] columnArray = { 
        TestsAdapter.TEST_ID_FIELD,
        "m_date_create",
        TestsAdapter.TEST_LAST_UPDATED_FIELD,
        "m_date_activate",
        TestsAdapter.TEST_NAME_FIELD,
        TestsAdapter.TEST_STAT_FIELD,
        "category",
        TestsAdapter.TEST_DEPARTMENT_FIELD,
        TestsAdapter.TEST_SYNONYMS_FIELD,
        TestsAdapter.TEST_INCLUDES_FIELD,
        TestsAdapter.TEST_GUIDELINES_FIELD,
        TestsAdapter.TEST_SPECIMEN_FIELD,
        TestsAdapter.TEST_STABILITY_FIELD,
        "patientPreparation",
        TestsAdapter.TEST_COLLECT_FIELD,
        TestsAdapter.TEST_SUPPLYITEMNUMBER_FIELD,                               
        TestsAdapter.TEST_HANDLING_FIELD,
        "preferredVolume",
        "minimumVolume",
        TestsAdapter.TEST_TRANSPORT_FIELD,
        "rejectionCriteria",
        TestsAdapter.TEST_NOTE_FIELD,
        TestsAdapter.TEST_TEST_PERFORMED_FIELD,
        TestsAdapter.TEST_REPORTED_FIELD,
        TestsAdapter.TEST_METHOD_FIELD,
        TestsAdapter.TEST_REFERRAL_FIELD,
        TestsAdapter.TEST_REFERENCE_FIELD,
        TestsAdapter.TEST_REFERENCE2_FIELD,
        TestsAdapter.TEST_THERAPEUTIC_FIELD,
        TestsAdapter.TEST_THERAPEUTIC2_FIELD,
        TestsAdapter.TEST_TOXIC_FIELD,
        TestsAdapter.TEST_TOXIC2_FIELD,
        TestsAdapter.TEST_CRITICAL_VALUES_FIELD,
        TestsAdapter.TEST_CRITICAL_VALUES2_FIELD,
        TestsAdapter.TEST_CPT_FIELD,
        TestsAdapter.TEST_INFO_FIELD,
        "test_number",
        TestsAdapter.TEST_MNEMONIC_FIELD,
        "orderid",
        TestsAdapter.TEST_BP_DESCRIPTION_FIELD,
        TestsAdapter.TEST_BP_PATIENT_PREPARATION_FIELD,
        TestsAdapter.TEST_BP_AVAILABILITY_FIELD,
        TestsAdapter.TEST_BP_STORAGE_FIELD,
        TestsAdapter.TEST_BP_EXPIRATION_FIELD,
        TestsAdapter.TEST_BP_REPORTED_FIELD,
        TestsAdapter.TEST_BP_COMMENT_FIELD,
        TestsAdapter.TEST_BP_USE_FIELD,
        TestsAdapter.TEST_BP_LIMITATIONS_FIELD,
        TestsAdapter.TEST_BP_DOSAGE_FIELD,
        TestsAdapter.TEST_BP_ADMINISTRATION_FIELD,
        
    };
    
    /**
     * Every path in this class comes from getDatabasePath(DB_NAME), so all steps work on the same
     * file.
     */
    private static final String DB_NAME = Constants.DB_FILENAME;
 
    /**
     * Null until openDataBase runs; every query, insert and transaction method uses it directly.
     */
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public TestsAdapter(Context context) {
        // Version 1 with an empty onUpgrade means no migration ever runs on an existing file.
        super(context, DB_NAME, null, 1);
        this.myContext = context;
        try {
            // Failures while copying or filling are logged, and the constructor still returns
            // normally. The partly built file is deleted, so the next open builds it again.
            this.createDataBase();
        } catch (Exception e) {
            Log.e("create_database", "error when trying to create a database instance", e);
            // Removing the file makes checkDataBase return false next time, so the next
            // construction builds it again.
            myContext.deleteDatabase(DB_NAME);
        }
    }	
 
  /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{
        // The order matters: getReadableDatabase creates the folder and the file that copyDataBase
        // then overwrites, and populateDatabase can only rewrite the tests table after the copy is
        // in place.
        boolean dbExist = checkDataBase();
        if(!dbExist) {
            //By calling this method an empty database will be created into the default system path
               //of your application so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase();
            copyDataBase();
            this.populateDatabase();
        }
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        boolean exists = true;
        try {
            // Opening read-only is the existence test; a missing or unreadable file raises
            // SQLiteException and makes the result false.
            checkDB = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException e) {
            Log.i("check_database", "Database doesn't exist. It will be created.", e);
            exists = false;
        }
        if(checkDB != null){ 
            checkDB.close();
        } else {
            exists = false;
        }
        
        return exists;    	
    }
 
    /**
     * Copies your database from the raw resources to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getResources().openRawResource(R.raw.legacy_labs_sqlite);
 
        // Path to the just created empty db
        String outFileName = myContext.getDatabasePath(DB_NAME).getPath();
 
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
 
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream; each pass writes only the bytes read, so a final chunk
        // shorter than 1024 bytes is copied exactly.
        while ((length = myInput.read(buffer)) > 0){
            myOutput.write(buffer, 0, length);
        }
 
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
    
    public void populateDatabase() throws IOException {
        SQLiteDatabase myTempDataBase = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        
        // Clearing the table first means the statements below replace the copied rows instead of
        // adding to them.
        myTempDataBase.delete(TestsAdapter.TEST_TABLE_NAME, null, null);
        
        InputStream inputStream = myContext.getResources().openRawResource(R.raw.tests_insert_1);
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = null;
        // Each non-blank line must be one complete SQL statement, because execSQL runs one
        // statement at a time. A failing statement throws SQLException, which stops the build and
        // reaches the constructor's catch.
        while((line = bufReader.readLine()) != null) {
            if (line.trim().length() != 0) {
                myTempDataBase.execSQL(line);
            }
        }
        inputStream.close();
        
        // The second and third resources are read the same way and run against the same handle.
        inputStream = myContext.getResources().openRawResource(R.raw.tests_insert_2);
        bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        line = null;
        while((line = bufReader.readLine()) != null) {
        	if (line.trim().length() != 0) {
                myTempDataBase.execSQL(line);
            }
        }
        inputStream.close();

        inputStream = myContext.getResources().openRawResource(R.raw.tests_insert_3);
        bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        line = null;
        while((line = bufReader.readLine()) != null) {
        	if (line.trim().length() != 0) {
                myTempDataBase.execSQL(line);
            }
        }
        
        inputStream.close();
        
        // Closes this temporary handle; openDataBase opens its own handle later.
        myTempDataBase.close();
    }
 
    public void openDataBase() throws SQLException {
        //Open the database
        String myPath = myContext.getDatabasePath(DB_NAME).getPath();
        // Opens read-write without the create flag, so this throws if the file is missing, for
        // example after a failed build deleted it.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
    /**
     * Intended order: begin, insert rows, setUpdateTransactionSuccessful, then
     * endUpdateTransaction. Ending without the successful mark rolls back every change made since
     * begin.
     */
    public void beginUpdateTransaction() {
    	myDataBase.beginTransaction();
    }
    
    public void setUpdateTransactionSuccessful() {
    	// The inTransaction checks make this method and endUpdateTransaction do nothing when no
    	// transaction is open.
    	if (myDataBase.inTransaction()) {
    		myDataBase.setTransactionSuccessful();
    	}
    }
    
    public void endUpdateTransaction() {
    	if (myDataBase.inTransaction()) {
    		myDataBase.endTransaction();
    	}
    }
    
    protected void deleteAllLabTests() {
    	// Inside an update transaction this delete is undone unless the transaction is marked
    	// successful.
    	myDataBase.delete(TestsAdapter.TEST_TABLE_NAME, null, null);
    }
 
    @Override
    public synchronized void close() {
            // Null when openDataBase never ran; the helper's own handle is closed in every case.
            if(myDataBase != null) {
                myDataBase.close();
            }
            super.close();
    }
 
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
    public long insertRowFromCsvString(String values) {
    	// Stays -1 when parsing gives null, when no transaction is open, or when the value count
    	// differs from the column count. A constraint failure throws SQLException from
    	// insertOrThrow instead.
    	long rowInserted = -1;
    	
    	ArrayList<String> rowValues = getArrayFromCSVStringRow(values);
    	if (rowValues == null) {
    		Log.e("row_insert", "Row was parsed into null: " + values);
    	} else {
	    	ContentValues initialValues = new ContentValues();
	    	// Requires an open transaction and exactly one value per column. Values are stored as
	    	// strings in columnArray order, so the parser's first value, the running count, goes
	    	// into _id.
	    	if (myDataBase.inTransaction() && rowValues.size() == columnArray.length) {
		    	for (int i = 0; i < columnArray.length; i++) {
		    		initialValues.put(columnArray[i], rowValues.get(i));
		    	}
	    		
	    		rowInserted = myDataBase.insertOrThrow(TestsAdapter.TEST_TABLE_NAME, TestsAdapter.TEST_ID_FIELD, initialValues);
	    	} else {
	    		Log.e("test_insert", "column size : " + columnArray.length);
	    		Log.e("test_insert", "parsed size: " + rowValues.size());
	    		Log.e("test_insert", "Criteria not met for row: " + implodeArrayList(rowValues, "||"));
	    	}
    	}
    	
        return rowInserted;
    }
    
    public Cursor search(String searchTerms) {
    	// The same term is bound to all three placeholders, so a row matches when any one of name,
    	// mnemonic or includes contains it. Only _id and name are returned, sorted by name without
    	// regard to case.
    	String searchQuery = "SELECT " + TestsAdapter.TEST_ID_FIELD + ", " + TestsAdapter.TEST_NAME_FIELD + " FROM " + TestsAdapter.TEST_TABLE_NAME + " WHERE " + TestsAdapter.TEST_NAME_FIELD + " LIKE ? OR " + TestsAdapter.TEST_MNEMONIC_FIELD + " LIKE ? OR " + TestsAdapter.TEST_INCLUDES_FIELD + " LIKE ? ORDER BY " + TestsAdapter.TEST_NAME_FIELD + " COLLATE NOCASE ASC";
    	// For example, "gluc" becomes "%gluc%". SQLite's LIKE ignores ASCII case, and % or _
    	// inside the term still act as wildcards.
    	String likeTerm = "%" + searchTerms + "%";
    	Cursor mCursor = myDataBase.rawQuery(searchQuery, new String[] { likeTerm, likeTerm, likeTerm });
    	
    	return mCursor;
    }
    
    public Cursor getDepartments() {
    	// The department name is also returned as _id because cursor adapters require an _id
    	// column; DISTINCT gives one row per department.
    	String departmentsQuery = "SELECT DISTINCT " + TestsAdapter.TEST_DEPARTMENT_FIELD + " as " + TestsAdapter.TEST_ID_FIELD + ", " + TestsAdapter.TEST_DEPARTMENT_FIELD + " FROM " + TestsAdapter.TEST_TABLE_NAME + " ORDER BY " + TestsAdapter.TEST_DEPARTMENT_FIELD + " COLLATE NOCASE ASC";
    	Cursor mCursor = myDataBase.rawQuery(departmentsQuery, null);
    	
    	return mCursor;
    }
    
    public Cursor getTestsForDepartment(String departmentName) {
    	String departmentsQuery = "SELECT " + TestsAdapter.TEST_ID_FIELD + ", " + TestsAdapter.TEST_NAME_FIELD + " FROM " + TestsAdapter.TEST_TABLE_NAME + " WHERE " + TestsAdapter.TEST_DEPARTMENT_FIELD + " = ? order by " + TestsAdapter.TEST_NAME_FIELD + " COLLATE NOCASE ASC";
    	// String.valueOf turns a null name into the text "null", so the query looks for that
    	// literal value.
    	Cursor mCursor = myDataBase.rawQuery(departmentsQuery, new String[] { String.valueOf(departmentName) });
    	
    	return mCursor;
    }
    
    public Cursor fetchTest(long rowId) throws SQLException {
        // rowId is a long, so only digits and an optional minus sign reach the SQL text.
        String query = "SELECT * FROM " + TestsAdapter.TEST_TABLE_NAME + " WHERE " + TestsAdapter.TEST_ID_FIELD + " = " + rowId;
        Cursor mCursor = myDataBase.rawQuery(query, null);
        if (mCursor != null) {
            // Moved to the first row so the caller can read columns at once; with no match,
            // moveToFirst returns false and there is no row to read.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Splits on every comma, then rejoins the pieces of quoted fields. Returns null for an empty
     * string. An empty unquoted field, trailing ones included, comes back as "".
     */
    public static ArrayList<String> getArrayFromCSVStringRow(String csvStringRow) {
    	ArrayList<String> csvArrayList = null;
    	// An empty string returns null, and a null argument throws NullPointerException.
    	if (csvStringRow.length() > 0) {

    		// Incremented before use, so the first row parsed while the process runs gets "1".
    		count++;
    		
    		// escaped quote pairs are swapped for a placeholder while splitting
    		String dquotePair = "````";
    		// For example, "a""b" becomes "a````b", so the escaped quote is not taken for a field
    		// boundary; the placeholder is turned back into one " when the field is added.
    		csvStringRow = csvStringRow.replaceAll( "\"\"", dquotePair );

    		csvArrayList = new ArrayList<String>();
    		ArrayList<String> linePieces = new ArrayList<String>();
    		// A limit of -1 keeps trailing empty pieces, so "a,," gives three pieces.
    		String[] tempArray = csvStringRow.split(",", -1);
    		
    		for (String item: tempArray) {
    			// the first field is replaced by the running row count
    			if (item == tempArray[0]) {
    				// The first piece is replaced whatever it holds, so the row's own first value
    				// never reaches the result.
    				item = Integer.toString(TestsAdapter.count);
    			}
    			
    			// Inside an open quoted field an empty piece is kept as an empty segment, so
    			// "a,,b" in quotes is rebuilt as a,,b; outside one it is an empty value.
    			if (item.length() == 0) {
    				// empty field, or an empty piece inside a quoted field
    				if (linePieces.size() > 0) {
    					linePieces.add(item);
    				} else {
    					csvArrayList.add(item);
    				}
    			} else {
	    			// Example: after the count replaces 7, the row 7,"x, y",z splits into 7, "x, "
	    			// y"" and z. "x opens the field, " y" closes it and joins to "x, y", and z is
	    			// added, giving [count, "x, y", "z"].
	    			if (item.charAt(0) == '"' && item.charAt(item.length() - 1) != '"') {
	    				// beginning of a quoted field that contains commas
	    				linePieces.add(item.substring(1));
	    			} else if (item.charAt(0) == '"' && item.length() == 1) {
	    				// A lone quote closes a field whose text ended in a comma: "x," splits
	    				// into "x and ", which gives x followed by a comma.
	    				linePieces.add("");
	    				// empty string following string with comma
	    				if (linePieces.size() != 0) {
	    					csvArrayList.add(implodeArrayList(linePieces, ",").replaceAll(dquotePair, "\""));
		    	    		linePieces.clear();
	    				}
	    			} else if (item.equals(dquotePair)) {
	    				// an empty, quoted string found (paired quotes -- "")
	    				csvArrayList.add("");
	    			} else if (item.charAt(0) == '"' && item.charAt(item.length() - 1) == '"') {
	    				// starts and ends with a double quote
	    				csvArrayList.add(item.substring(1, item.length() - 1).replaceAll(dquotePair, "\""));
	    			} else if (item.charAt(item.length() - 1) == '"') {
	    				// end of a quoted field that contains commas
	    				linePieces.add(item.substring(0, item.length() - 1));

	    				csvArrayList.add(implodeArrayList(linePieces, ",").replaceAll(dquotePair, "\""));
	    				
	    				linePieces.clear();
	
	    			} else if (linePieces.size() > 0) {
	    				linePieces.add(item);
	    			} else {
	    				// An ordinary unquoted field.
	    				csvArrayList.add(item.replaceAll(dquotePair, "\""));
	    			}
    			}
    		}
    		
    		// Pieces still left here belong to a quoted field that never closed, and they are not
    		// added to the result.
    		linePieces.clear();
    	}

    	return csvArrayList;
    }
    
    /**
     * Joins with glue between items, for example ["a","b"] with "," gives "a,b"; an empty list
     * gives "".
     */
    public static String implodeArrayList(ArrayList<String> al, String glue) {
    	String out = "";
    	for (int i = 0; i < al.size(); i++) {
			if (i != 0) {
				out += glue;
			}
			out += al.get(i);
		}
    	   
    	return out;
    }
    
    /**
     * Same join as implodeArrayList, applied to an array.
     */
    public static String implodeStringArray(String[] arr, String glue) {
    	String out = "";
    	for (int i = 0; i < arr.length; i++) {
			if (i != 0) {
				out += glue;
			}
			out += arr[i];
		}
    	
    	return out;
    }

	public long lastUpdated() {
		// The newest date comes first only if the stored text sorts in date order, because ORDER
		// BY compares the column as text.
		String lastUpdatedQuery = "SELECT " + TestsAdapter.TEST_LAST_UPDATED_FIELD + " FROM " + TestsAdapter.TEST_TABLE_NAME + " ORDER BY " + TestsAdapter.TEST_LAST_UPDATED_FIELD + " DESC LIMIT 1";
		Cursor mCursor = myDataBase.rawQuery(lastUpdatedQuery, null);
		// Stays 0 when the table is empty or the value cannot be parsed.
		long localLastUpdatedMillis = 0;
		if (mCursor != null) {
			try {
				mCursor.moveToFirst();
				
				// On an empty table moveToFirst finds no row, so getString throws, and the catch
				// leaves the result at 0.
				String localLastUpdatedString = mCursor.getString(0);
				DateTimeFormatter fmt = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_SQLITE);
				// Parsed with the pattern from Constants in Joda's default time zone unless the
				// pattern reads an offset. The result is epoch milliseconds.
				DateTime localLastUpdatedDateTime = fmt.parseDateTime(localLastUpdatedString);
				localLastUpdatedMillis = localLastUpdatedDateTime.getMillis();
			} catch (Exception e) {
				Log.e("get_local_last_updated", "Error trying to get the local last updated date.", e);
			}
			// Reached after success or after a caught failure, so the cursor is closed either way.
			mCursor.close();
		}
		
		return localLastUpdatedMillis;
	}
	
	public static String fullyQualifyLegacyUrlsInString(String stringToCheck) {
		// Replaces every occurrence of the two relative path prefixes with absolute addresses on
		// one fixed site and leaves the rest of the text unchanged. A null argument throws
		// NullPointerException.
		return stringToCheck.replace("~/media/", "http://www.clinic-portal.example/~/media/").replace("~/link.aspx", "http://www.clinic-portal.example/~/link.aspx");
	}

}
