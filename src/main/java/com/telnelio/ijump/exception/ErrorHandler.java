/*
 * Base for error handlers: it holds an optional context that subclasses read in handle, and
 * setContext and reset return this for chaining.
 */
package com.telnelio.ijump.exception;

import android.content.Context;
import android.os.Bundle;

public abstract class ErrorHandler {

	private Context mContext;
	
	public ErrorHandler setContext(Context ctx) {
		this.mContext = ctx;
		return this;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public ErrorHandler reset() {
		mContext = null;
		return this;
	}
	
	public abstract void handle(int resultCode, Bundle resultData);
	
	
}
