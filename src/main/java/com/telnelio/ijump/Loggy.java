/*
 * Turns a message given as a string, int, object or cursor, with an optional tag and exception
 * text, into a string and hands it to the one private log method. Ints are joined to an empty
 * string, objects go through Util.toJson and cursors through DatabaseUtils.dumpCursorToString.
 * Because log has an empty body, a new Loggy writes nothing, but the conversion to text still
 * runs.
 */
package com.telnelio.ijump;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class Loggy {
	
	public Loggy(String message) {
		log(message, "","");
	}

	public Loggy(String message, String tag) {
		log(message, tag, "");
	}

	public Loggy(String message, String tag, String exception) {
		log(message, tag, exception);
	}

	public Loggy(int message) {
		log(""+message, "","");
	}

	public Loggy(int message, String tag) {
		log(""+message, tag, "");
	}

	public Loggy(int message, String tag, String exception) {
		log(""+message, tag, exception);
	}

	public Loggy(Object obj) {
		log(Util.toJson(obj), "","");
	}

	public Loggy(Object obj, String tag) {
		log(Util.toJson(obj), tag, "");
	}

	public Loggy(Object obj, String tag, String exception) {
		log(Util.toJson(obj), tag, exception);
	}

	public Loggy(Cursor cursor) {
		// The dump walks every row of the cursor to build one string, even though log then
		// discards it.
		log(DatabaseUtils.dumpCursorToString(cursor), "","");
	}

	public Loggy(Cursor cursor, String tag) {
		log(DatabaseUtils.dumpCursorToString(cursor), tag, "");
	}

	public Loggy(Cursor cursor, String tag, String exception) {
		log(DatabaseUtils.dumpCursorToString(cursor), tag, exception);
	}

	// Logging output is disabled.
	private void log(String baseMessage, String tag, String exception) {}
}
