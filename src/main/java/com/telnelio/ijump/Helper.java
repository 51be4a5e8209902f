/*
 * Holds package and host constants, a process-wide cookie and user agent, and a plain GET helper
 * that returns a response body as a string. Callers set the cookie and user agent through the
 * setters before calling connectRestEndpoint, which sends both as request headers. That method
 * reads the body through getResponse only on HTTP 200 and otherwise returns null.
 */
package com.telnelio.ijump;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Helper {
	
	private static final String LOG_TAG = "Telnelio";
	
	public static final int STAGING_PACKAGE_CODE = 1;
	public static final int PRODUCTION_PACKAGE_CODE = 2;
	public static final int IJUMP_PACKAGE_CODE = 3;
	
	public static final String STAGING_PACKAGE =
			"com.telnelio.main";
	public static final String PRODUCTION_PACKAGE =
			"com.telnelio.ijump";	
	public static final String IJUMP_PACKAGE =
			"com.telnelio.ijump";
	
    public static final String TELNELIO_DOMAIN = "videoapp.example";
	public static final String TELNELIO_BASE_URL = "https://" + TELNELIO_DOMAIN + "/";
	public static final String TELNELIO_HOME_URL = TELNELIO_BASE_URL + "home";
	public static final String TELNELIO_SCHEME = "telnelio";
	
	/**
	 * Shared static state, read by every later connectRestEndpoint call; both values stay unset
	 * until the setters run.
	 */
	public static String cookie;
	public static String userAgent;
	
	public static void setCookie(String cookie) {
		Helper.cookie = cookie;
	}

	public static void setUserAgent(String userAgent) {
		Helper.userAgent = userAgent;
	}
	
	/**
	 * A malformed URI or a failed connection surfaces as IOException. Any status other than 200
	 * returns null without reading a body, so callers must check for null.
	 */
	public static String connectRestEndpoint(String uri)
			throws IOException {
		URL url = new URL(uri);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Cookie", cookie);
		connection.setRequestProperty("User-Agent", userAgent);
		String response = null;
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			response = getResponse(connection);
			connection.disconnect();
		}
		return response;
	}
	
	/**
	 * Reads the whole stream into memory in 1024-byte chunks and decodes it with the platform
	 * default charset through toString. On a non-200 status it reads the error stream instead, and
	 * any exception while reading is logged and turns into a null result.
	 */
	public static String getResponse(HttpURLConnection connection) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);      
	        try {
	        	byte[] buffer = new byte[1024];
	        	InputStream inStream = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 
	        			connection.getInputStream():
	        			connection.getErrorStream();
	        	int len;
	        	while ((len = inStream.read(buffer)) != -1) {
	        		bytes.write(buffer, 0, len);
	        	}
	        	return bytes.toString();
	        } catch (Exception e) {
	        	Log.w(LOG_TAG, e);
	        } finally {
	        	try {
	        		bytes.close();
	        	} catch (Exception close_e) {
	        		Log.w(LOG_TAG, close_e);
	        	}
	        }
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
		return null;
	};

}
