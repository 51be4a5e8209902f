package com.telnelio.ijump.widget;

import com.google.common.base.Strings;
import com.telnelio.ijump.storage.Datastore;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Twitter OAuth 1 for autosharing: the scribe service, and the user's access token kept in the
 * Datastore.
 */
public class TwitterUtil {
	private static final String API_KEY = "YOUR_TWITTER_API_KEY";
	private static final String API_SECRET = "YOUR_TWITTER_API_SECRET";
	// OAuthWebView catches this URL; it is never loaded.
	private static final String CALLBACK_URL = "http://videoapp.example/android_twitter_callback";

	/**
	 * The fields read from verify_credentials.json (screen_name) and statuses/update.json
	 * (created_at).
	 */
	public static class TwitterResponse {
		public String screen_name;
		public String created_at;
	}

	/** The Twitter URL, or the same path and query at the address the setting ijump.twitter_url names. */
	public static String url(String url) {
		return OAuthHostApi.url("ijump.twitter_url", url);
	}

	/**
	 * The provider moves all three OAuth endpoints by ijump.twitter_url, the same setting url()
	 * uses.
	 */
	public static OAuthService serviceBuilder() {
		return new ServiceBuilder()
				.provider(new OAuthHostApi(new TwitterApi(), "ijump.twitter_url"))
				.apiKey(API_KEY)
				.apiSecret(API_SECRET)
				.callback(CALLBACK_URL)
				.build();
	}

	/**
	 * @return {token, secret}, or null when no access token is stored.
	 */
	public static String[] retrieveAccessToken(Datastore datastore) {
		String token = datastore.getString(Datastore.KEY_TWITTER_ACCESS_TOKEN);
		String secret = datastore.getString(Datastore.KEY_TWITTER_ACCESS_TOKEN_SECRET);
		// Both parts are needed, and an empty string counts as missing.
		if (Strings.isNullOrEmpty(token) || Strings.isNullOrEmpty(secret)) {
			return null;
		}
		return new String[] { token, secret };
	}

	public static void storeAccessToken(Datastore datastore, Token accessToken) {
		// A new token overwrites the one stored before it.
		datastore.put(Datastore.KEY_TWITTER_ACCESS_TOKEN, accessToken.getToken());
		datastore.put(Datastore.KEY_TWITTER_ACCESS_TOKEN_SECRET, accessToken.getSecret());
	}

	public static void resetAccessToken(Datastore datastore) {
		// After this retrieveAccessToken returns null, so the next share asks for a new sign-in.
		datastore.remove(Datastore.KEY_TWITTER_ACCESS_TOKEN);
		datastore.remove(Datastore.KEY_TWITTER_ACCESS_TOKEN_SECRET);
	}
}
