/*
 * Dispatches errors by result code to one of three owned handlers: 400 goes to the I/O handler,
 * 500 to the HTTP handler, and anything else to the default one.
 */
package com.telnelio.ijump.exception;

import android.os.Bundle;

public class MainErrorHandler extends ErrorHandler {

	private final HttpErrorHandler mHttpErrorHandler = new HttpErrorHandler();
	private final IoErrorHandler mIoErrorHandler = new IoErrorHandler();
	private final DefaultErrorHandler mDefaultErrorHandler = new DefaultErrorHandler();
	@Override
	public void handle(int resultCode, Bundle resultData) {
		
		switch (resultCode) {
		case 400: // io
			// reset then setContext passes this handler's current context, possibly null, on each
			// call.
			mIoErrorHandler.reset().setContext(getContext()).handle(resultCode, resultData);
			break;
		case 500: //http error
			mHttpErrorHandler.reset().setContext(getContext()).handle(resultCode, resultData);
			break;
		default:
			mDefaultErrorHandler.reset().setContext(getContext()).handle(resultCode, resultData);
		}
	}


	
	
	
}
