package com.telnelio.ijump.widget;

import com.google.common.base.Strings;
import com.telnelio.ijump.storage.Datastore;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Tumblr OAuth 1 for autosharing: the scribe service, and the user's access token and chosen blog
 * kept in the Datastore.
 */
public class TumblrUtil {
	// Tumblr's api_key is the OAuth consumer key; CreateVideoFragment's URLs carry the same value.
	private static final String API_KEY = "YOUR_TUMBLR_API_KEY";
	private static final String API_SECRET = "YOUR_TUMBLR_API_SECRET";
	// OAuthWebView catches this URL; it is never loaded.
	private static final String CALLBACK_URL = "http://videoapp.example/android_tumblr_callback";

	/**
	 * The fields read from user/info (meta.status 200, response.user.blogs) and from a post
	 * (meta.status 201).
	 */
	public static class TumblrResponse {
		public Meta meta;
		public Body response;

		public static class Meta {
			public int status;
		}

		public static class Body {
			public User user;
		}

		public static class User {
			public Blog[] blogs;
		}
	}

	public static class Blog {
		public String name;
	}

	/** The Tumblr URL, or the same path and query at the address the setting ijump.tumblr_url names. */
	public static String url(String url) {
		return OAuthHostApi.url("ijump.tumblr_url", url);
	}

	/**
	 * This builds a new service on every call. Its provider moves all three OAuth endpoints by
	 * ijump.tumblr_url, the same setting url() uses, so the sign-in and the API calls reach one
	 * host.
	 */
	public static OAuthService serviceBuilder() {
		return new ServiceBuilder()
				.provider(new OAuthHostApi(new TumblrApi(), "ijump.tumblr_url"))
				.apiKey(API_KEY)
				.apiSecret(API_SECRET)
				.callback(CALLBACK_URL)
				.build();
	}

	/**
	 * @return {token, secret, blog name}, or null until both an access token and a blog are
	 * stored (posting needs the blog).
	 */
	public static String[] retrieveAccessToken(Datastore datastore) {
		String token = datastore.getString(Datastore.KEY_TUMBLR_ACCESS_TOKEN);
		String secret = datastore.getString(Datastore.KEY_TUMBLR_ACCESS_TOKEN_SECRET);
		String blogName = datastore.getString(Datastore.KEY_TUMBLR_BLOG_NAME);
		// An empty value counts as missing. A token stored before storeBlogName has run still
		// gives null.
		if (Strings.isNullOrEmpty(token) || Strings.isNullOrEmpty(secret)
				|| Strings.isNullOrEmpty(blogName)) {
			return null;
		}
		return new String[] { token, secret, blogName };
	}

	public static void storeAccessToken(Datastore datastore, Token accessToken) {
		// The blog name is left as it is; a new sign-in has to store it again through
		// storeBlogName.
		datastore.put(Datastore.KEY_TUMBLR_ACCESS_TOKEN, accessToken.getToken());
		datastore.put(Datastore.KEY_TUMBLR_ACCESS_TOKEN_SECRET, accessToken.getSecret());
	}

	public static void storeBlogName(Datastore datastore, String blogName) {
		datastore.put(Datastore.KEY_TUMBLR_BLOG_NAME, blogName);
	}

	public static void resetAccessToken(Datastore datastore) {
		// All three keys are removed, so after this retrieveAccessToken returns null until the
		// user signs in and picks a blog again.
		datastore.remove(Datastore.KEY_TUMBLR_ACCESS_TOKEN);
		datastore.remove(Datastore.KEY_TUMBLR_ACCESS_TOKEN_SECRET);
		datastore.remove(Datastore.KEY_TUMBLR_BLOG_NAME);
	}
}
