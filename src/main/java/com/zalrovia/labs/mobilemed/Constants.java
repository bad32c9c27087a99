/*
 * Holds shared settings: database and CSV file names, the tests CSV download address, preference
 * keys for weekly update checks, and date patterns for the web service, SQLite and display.
 */
package com.zalrovia.labs.mobilemed;

public class Constants {
  public static final String DB_FILENAME = "legacy_labs.sqlite";  
  public static final String DATE_FORMAT_FOR_WEB_SERVICE = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_FORMAT_FOR_SQLITE = "yyyy-MM-dd HH:mm:ss";
  /**
   * Full month name, unpadded day and four-digit year; used only for showing dates.
   */
  public static final String DATE_FORMAT_FOR_DISPLAY = "MMMM d, yyyy";
  public static final String PREF_KEY_LAST_CHECKED_FOR_UPDATES = "last_checked_for_updates";
  public static final String PREF_KEY_UPDATE_AVAILABLE = "remote_db_update_available";
  public static final String CSV_FILENAME = "temp_testTable.csv";
  public static final String URL_REST_TESTS_CSV = "https://www.medlab-provider.example/downloads/testTable_v2.csv";
}
