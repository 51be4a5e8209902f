/*
 * Application singleton that builds shared services at startup and exposes stored login data and
 * factories for sessions, error handlers and HTTP requests. onCreate runs configure, which creates
 * the datastore, base URL, device id and user agent and sets up the image loader. Only after that
 * does it publish the static instance. Request factories stamp every request with the user agent
 * and device id. They also parse responses through ResponseParser, which reacts to system alerts
 * and stores follow data that the server pushes inside any response.
 */
package com.telnelio.ijump;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.ObjectParser;
import com.google.api.client.util.Strings;
import com.telnelio.ijump.camera2.util.CameraUtil;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.exception.MainErrorHandler;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.storage.CachedDatastore;
import com.telnelio.ijump.storage.Datastore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TelneLioApplication extends Application {
	/**
	 * Set in onCreate after configure, so getApplication returns null while configure runs and
	 * before onCreate.
	 */
	private static TelneLioApplication sInstance;

	private String mBaseUrl;
	private Datastore mDatastore;
	private String mDeviceId;
	private String mUserAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		configure();
		TelneLioApplication.sInstance = this;
		CameraUtil.initialize(this);
	}

	public static TelneLioApplication getApplication() {
		return TelneLioApplication.sInstance;
	}

	private void configure() {
		mDatastore = new CachedDatastore(this);
		// A JVM system property named ijump.base_url overrides the default base URL.
		mBaseUrl = System.getProperty("ijump.base_url", "https://videoapp.example");
		mDeviceId = makeDeviceId();
		mUserAgent = makeUserAgent();
		getVideoImageSize();
		
		DisplayImageOptions dio = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// Up to 100 MB of disc cache and five loader threads. Each image defaults to memory and
		// disc caching with RGB_565 bitmaps, which use two bytes per pixel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.discCacheSize(100 * 1024 * 1024)
		.threadPoolSize(5)
		.defaultDisplayImageOptions(dio)
		.build();
		ImageLoader.getInstance().init(config);
	}
	
	public int getVideoImageSize() {
		// Takes the first value from Util.getScreenSize and subtracts an 8 dp margin on each side.
		// For example, if that value is 1080 and 8 dp converts to 24 px, the result is 1080 - 48 =
		// 1032.
		int imageSize = Util.getScreenSize(this)[0] - (Util.dipToPixel(this, 8) * 2);
		return imageSize; 
	}

	/**
	 * Concatenating with an empty string turns a null source into the text "null". Each part
	 * therefore always has a hash, and the same inputs give the same UUID on every launch.
	 */
	private String makeDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the Android id's hash. The low 64 bits combine the device id
		// hash shifted into the upper half with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	private String makeUserAgent() {
		String appName = getString(R.string.app_name).replace(" ", "_");
		// Stays "-" if the package lookup fails.
		String appVersion = "-";
		String deviceName;
		String androidVersion;
		String locale;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		deviceName = Build.MANUFACTURER + " " + Build.MODEL;
		androidVersion = "Android " + Build.VERSION.SDK_INT;
		locale = Locale.getDefault().toString();

		// For example, an app named "My App" at version 1.0 gives "My_App/1.0 (Maker Model;
		// Android 21; en_US)".
		return String.format("%s/%s (%s; %s; %s)", appName, appVersion, deviceName, androidVersion, locale);
	}

	public Datastore getDatastore() {
		return mDatastore;
	}

	public String getSecret() {
		return mDatastore.getString("secret");
	}

	public String getAccessToken() {
		return mDatastore.getString("access_token");
	}

	/**
	 * Returns -1 when no user is stored. Callers treat -1, or any value of 0 or below, as not
	 * logged in.
	 */
	public Long getUserId_2() {
		return mDatastore.getLong("user_id", -1L);
	}

	public String getUsername() {
		return mDatastore.getString("username");
	}

	public String getFbUid() {
		return mDatastore.getString("fb_uid");
	}

	public String getDeviceId_2() {
		return mDeviceId;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}
	
	public Session getNewFacebookSession() {
		Session session = new Session(this);
		return session;
	}
	
	public ErrorHandler getNewErrorHandler() {
		return new MainErrorHandler();
	}

	/**
	 * Each call builds a new factory. Its initializer sets the JSON parser, the user agent, a JSON
	 * Accept header, UDID and locale headers, and exponential-backoff retries for unsuccessful
	 * responses and for IOExceptions.
	 */
	public HttpRequestFactory getNewHttpRequestFactory() {
		HttpRequestFactory httpRequestFactory = AndroidHttp.newCompatibleTransport()
				.createRequestFactory(new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest request) throws IOException {
						request.setParser(new ResponseParser(new GsonFactory()));
						HttpHeaders headers = request.getHeaders();
						headers.setUserAgent(mUserAgent);
						headers.setAccept("application/json");
						headers.set("UDID", mDeviceId);
						headers.set("locale", Locale.getDefault().toString());
						request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
						request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
					}
				});
		return httpRequestFactory;
	}

	/**
	 * Wraps a Gson-backed JSON parser. Each of the four parseAndClose overloads delegates to it
	 * and then passes the parsed object to checkSyncAndSysAlert before returning it unchanged.
	 */
	public static class ResponseParser implements ObjectParser {
		ObjectParser mJsonParser;

		public ResponseParser(JsonFactory jsonFactory) {
			mJsonParser = jsonFactory.createJsonObjectParser();
		}

		@Override
		public <T> T parseAndClose(Reader reader, Class<T> dataClass)
				throws IOException {
			T resp = mJsonParser.parseAndClose(reader, dataClass);
			checkSyncAndSysAlert(resp);
			return resp;
		}

		@Override
		public Object parseAndClose(Reader reader, Type dataType)
				throws IOException {
			Object resp = mJsonParser.parseAndClose(reader, dataType);
			checkSyncAndSysAlert(resp);
			return resp;
		}

		@Override
		public <T> T parseAndClose(InputStream in, Charset charset,
				Class<T> dataClass) throws IOException {
			T resp = mJsonParser.parseAndClose(in, charset, dataClass);
			checkSyncAndSysAlert(resp);
			return resp;
		}

		@Override
		public Object parseAndClose(InputStream in, Charset charset,
				Type dataClass) throws IOException {
			Object resp = mJsonParser.parseAndClose(in, charset, dataClass);
			checkSyncAndSysAlert(resp);
			return resp;
		}

		/**
		 * Acts only on TelneLioBaseResponse results; any other type or null is ignored. It can
		 * start activities and write to the content provider as side effects of parsing.
		 */
		protected void checkSyncAndSysAlert(Object value) {
			if (value == null || !(value instanceof TelneLioBaseResponse)) {
				return;
			}
			TelneLioBaseResponse resp = (TelneLioBaseResponse) value;
			if (resp == null) {
				return;
			}
			// A non-empty message takes priority and opens a dialog. A URL is opened only when the
			// message is empty. NEW_TASK is required because these activities start from the
			// application context rather than from an activity.
			if (resp.sysAlert != null) {
				if (!Strings.isNullOrEmpty(resp.sysAlert.message)) {
					DialogActivity.startActivity(
							TelneLioApplication.getApplication(),
							resp.sysAlert.title,
							resp.sysAlert.message,
							Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (!Strings.isNullOrEmpty(resp.sysAlert.url)) {
					StaticWebActivity.start(
							TelneLioApplication.getApplication(),
							resp.sysAlert.url,
							TelneLioApplication.getApplication().getResources().getString(R.string.sys_alert),
							Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			if (resp.sync == null) {
				return;
			}
			long userId = TelneLioApplication.getApplication().getUserId_2();
			// Follow data is stored only for a logged-in user, meaning an id above 0.
			if (userId <= 0 || resp.sync.latestFollows == null) {
				return;
			}

			// Each followed user adds two rows, the user's own values and then a user_id/follow_id
			// pair, so three follows make six entries. An empty list still calls bulkInsert with
			// zero rows.
			List<ContentValues> valuesList = new ArrayList<ContentValues>();
			for (User user : resp.sync.latestFollows) {
				long followedUserId = user.id;
				ContentValues userValues = UserProvider.toContentValues(user);
				ContentValues followsValues = new ContentValues();
				followsValues.put("user_id", userId);
				followsValues.put("follow_id", followedUserId);
				valuesList.add(userValues);
				valuesList.add(followsValues);
				// Keeps the in-memory follow set in step with the rows written below.
				FollowCache.add(followedUserId);
			}
			TelneLioApplication.getApplication().getContentResolver()
			.bulkInsert(UserProvider.URI_USERS, valuesList.toArray(new ContentValues[valuesList.size()]));
		}
	}
}
