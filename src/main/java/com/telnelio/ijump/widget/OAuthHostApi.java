package com.telnelio.ijump.widget;

import com.telnelio.ijump.Util;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * A scribe OAuth 1 API whose endpoints keep their path and query at the address a setting names
 * (a system property, as ijump.base_url is for the API), when it is set.
 */
public class OAuthHostApi extends DefaultApi10a {
	private final DefaultApi10a mApi;
	private final String mSetting;

	public OAuthHostApi(DefaultApi10a api, String setting) {
		mApi = api;
		mSetting = setting;
	}

	/** The URL, or, when the setting is set, the same path and query at that address. */
	public static String url(String setting, String url) {
		// The property is read on every call, not at construction, so setting it later still moves
		// the endpoints.
		String base = System.getProperty(setting);
		return base == null ? url : base + Util.stripHostFromUrl(url);
	}

	@Override
	public String getRequestTokenEndpoint() {
		return url(mSetting, mApi.getRequestTokenEndpoint());
	}

	@Override
	public String getAccessTokenEndpoint() {
		return url(mSetting, mApi.getAccessTokenEndpoint());
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return url(mSetting, mApi.getAuthorizationUrl(requestToken));
	}
}
