package com.ixvatro.common.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.util.MDVLogger;

public class SQLiteHelper {

	/**
	 * Runs a script of statements, each ended by ";" (lines starting with "--" are comments), in
	 * one transaction.
	 * 
	 * @return false when a statement failed; then none of them takes effect
	 */
	public static boolean executeStatements(SQLiteDatabase database, String script) {
		StringBuilder sql = new StringBuilder();
		for (String line : script.split("\n")) {
			if (!line.trim().startsWith("--"))
				sql.append(line).append('\n');
		}
		database.beginTransaction();
		try {
			for (String statement : sql.toString().split(";")) {
				if (statement.trim().length() > 0)
					database.execSQL(statement.trim());
			}
			database.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			MDVLogger.e("SQLiteHelper", "Statement failed", e);
			return false;
		} finally {
			database.endTransaction();
		}
	}
}
