/*
 * Logs each error as an error-level entry with the result code and the error_code and
 * error_message strings from the bundle, and no throwable; resultData must be non-null.
 */
package com.telnelio.ijump.exception;

import android.os.Bundle;

import com.google.common.base.MoreObjects;
import com.telnelio.ijump.logger.Logger;

public class LoggingHandler extends ErrorHandler {

	@Override
	public void handle(int resultCode, Bundle resultData) {
		Logger.e(
				MoreObjects.toStringHelper("LoggingHandler")
				.add("resultCode", resultCode)
				.add("errorCode", resultData.getString("error_code"))
				.add("errorMessage", resultData.getString("error_message"))
				.toString(), null);		
		
	}

}
