package com.telnelio.ijump.service;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;

/**
 * HTTP error that also carries the error object parsed from the server's TelneLio response body.
 */
public class ErrorResponseException extends HttpResponseException {

	private static final long serialVersionUID = -2668274793381292144L;
	private TelneLioBaseResponse.Error mError;

	public ErrorResponseException(HttpResponse response, TelneLioBaseResponse.Error error) {
		super(response);
		mError = error;
	}

	public TelneLioBaseResponse.Error getError() {
		return mError;
	}
	
	@Override
	public String getMessage() {
		// The message comes from the parsed error, so a null error object throws here.
		return mError.message;
	}

}
