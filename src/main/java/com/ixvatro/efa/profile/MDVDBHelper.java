/*
 * Opens or creates the SQLite file "<databaseName>.db" and brings its schema up to currentVersion
 * using SQL scripts from the assets. prepareDatabase picks the path from the stored user version:
 * 0 means the full create script runs, and any other value means step-by-step update scripts run.
 * Callers must call prepareDatabase before getDatabase, which returns null if opening or creating
 * failed.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.common.util.TextHelper;

import org.acra.ErrorReporter;

public class MDVDBHelper {

	protected Context context;
	protected SQLiteDatabase database;
	protected final int currentVersion;
	protected String databaseName;

	public MDVDBHelper(Context context, String databaseName, int currentVersion) {
		this.context=context;
		this.databaseName=databaseName;
		this.currentVersion=currentVersion;
	}

	protected void checkForUpdates() {
		int installedVersion = database.getVersion();
		if(installedVersion<currentVersion) {
			try {
				// Runs one script per version step. For example, going from installed 2 to current
				// 4 runs update_<name>_2_3.sql and then update_<name>_3_4.sql.
				for(int i=installedVersion;i<currentVersion;i++) {
					String updateTables = TextHelper.readAssetTextFile(context, "update_"+databaseName+"_"+i+"_"+(i+1)+".sql");
					if(!SQLiteHelper.executeStatements(database, updateTables)) {
						Log.e("ProfileManager","Update of database failed!");
						break;
					}
					// Sets the version after each step, so a failed step leaves the version at the
					// last step that worked and later steps are not run.
					database.setVersion(i+1);
				}
			} 
			catch (Exception e) {
				Log.e("ProfileManager","Update of database failed!");
			}
		}		
	}

	protected void createDatabase() {
		boolean success=false;	
		try {
			String createTables = TextHelper.readAssetTextFile(context, "create_"+databaseName+".sql");
			if(SQLiteHelper.executeStatements(database, createTables)) {
				database.setVersion(currentVersion);
				success=true;
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// If creation fails, closes the database, sets it to null and deletes the file, so the
		// next prepareDatabase starts again from version 0.
		if(!success) {
			Log.e("ProfileManager", "Could not create profile database!");
			database.close();
			database=null;
			context.deleteDatabase(databaseName+".db");
		}		
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void prepareDatabase() {
		database=null;
		try {
			database = context.openOrCreateDatabase(databaseName+".db", 0, null);
		}
		catch(SQLiteException ex) {
			ErrorReporter.getInstance().handleException(ex);
			Log.i("ProfileManager","Could not access or create profile database!");
			return;
		}

		// check version
		if(database.getVersion()==0)
			createDatabase();
		else
			checkForUpdates();
	}

}
