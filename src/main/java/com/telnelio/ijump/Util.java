package com.telnelio.ijump;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens and services: views, toasts, logging, request signing,
 * network state, bitmaps, temporary files and text formatting.
 */
public class Util {

	/**
	 * Tag of every debug line written through log().
	 */
	private static final String TAG = "TelneLio";

	/** Shared JSON mapper; fields are written under their Java names. */
	public static final Gson gson = new Gson();

	/** squareAndResize never returns a square larger than this many pixels per side. */
	private static final int MAX_SQUARE_SIZE = 640;

	/** Folder on external storage for temporary files that outlive the app's cache. */
	private static final String SDCARD_TMP_FOLDER = "TelneLio/tmp";

	private static final String AUTH_SCHEME = "TelneLio";
	private static final String HMAC_SHA1 = "HmacSHA1";

	public enum NetConnectionType {
		WIFI, MOBILE, NONE
	}

	// ---------------------------------------------------------------- views

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View parent, int id) {
		// Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
		// here.
		return (T) parent.findViewById(id);
	}

	public static Object getTag(View view, int key) {
		return view.getTag(key);
	}

	/** An absent tag reads as 0; a text tag is parsed. */
	public static int getTagInt(View view, int key) {
		Object tag = view.getTag(key);
		if (tag == null) {
			return 0;
		}
		if (tag instanceof Number) {
			return ((Number) tag).intValue();
		}
		// Text that is not a whole number throws NumberFormatException.
		return Integer.parseInt(tag.toString());
	}

	public static String getTagString(View view, int key) {
		Object tag = view.getTag(key);
		return tag == null ? null : tag.toString();
	}

	/** Shows the checked (1) or unchecked (0) box at the start of the text. */
	public static void initCheckbox(Context context, TextView view, int checked) {
		// Any value other than 1 shows the unchecked box.
		view.setCompoundDrawablesWithIntrinsicBounds(
				checked == 1 ? R.drawable.icon_check_on : R.drawable.icon_check_off, 0, 0, 0);
	}

	/** Shows the opposite of the given current state; the caller keeps the state itself. */
	public static void toggleCheckbox(Context context, TextView view, int checked) {
		// 1 turns to unchecked; any other value turns to checked.
		initCheckbox(context, view, checked == 1 ? 0 : 1);
	}

	/** Grows the child's touch area by the given dips on every side, within the parent. */
	public static void expandTouchArea(final View parent, final View child, final int dip) {
		final int extra = dipToPixel(parent.getContext(), dip);
		// Posted so the child is laid out first; before layout its hit rect is empty. The parent
		// keeps one TouchDelegate, so a later call for another child replaces this one.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				child.getHitRect(rect);
				rect.top -= extra;
				rect.left -= extra;
				rect.bottom += extra;
				rect.right += extra;
				parent.setTouchDelegate(new TouchDelegate(rect, child));
			}
		});
	}

	public static void insertInEditTextAtCursor(EditText editText, String text) {
		Editable editable = editText.getText();
		// The selection is -1 when there is none; clamped to 0 the text goes at the start.
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		// min and max because a backwards selection has start after end; selected text is
		// replaced.
		editable.replace(Math.min(start, end), Math.max(start, end), text);
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// Without a focused view the decor view's window token still names the window.
			view = activity.getWindow().getDecorView();
		}
		hideKeyboard(activity, view);
	}

	public static void hideKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm =
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A view not attached to a window has a null token and nothing is hidden.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Runs the runnable on the main thread after the delay. */
	public static void setRunnable(Runnable runnable, long delayMillis) {
		// A new Handler per call; the runnable cannot be removed through this helper.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	// ---------------------------------------------------------------- toasts

	public static void toast(Context context, int stringId) {
		if (context == null) {
			return;
		}
		toast(context, context.getString(stringId), false);
	}

	public static void toast(Context context, String message) {
		toast(context, message, false);
	}

	/** longDuration picks Toast.LENGTH_LONG over LENGTH_SHORT. A detached (null) context shows nothing. */
	public static void toast(Context context, String message, boolean longDuration) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, message,
				longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// ---------------------------------------------------------------- logging

	public static void log(Object message) {
		Log.d(TAG, describe(message));
	}

	/** Logs "label: value"; arrays, lists and objects are written as JSON. */
	public static void log(Object value, String label) {
		Log.d(TAG, label + ": " + describe(value));
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	private static String describe(Object value) {
		// Plain values are written as text; as JSON a string would gain quotes.
		if (value == null || value instanceof CharSequence || value instanceof Number
				|| value instanceof Boolean || value instanceof Character) {
			return String.valueOf(value);
		}
		try {
			return gson.toJson(value);
		} catch (RuntimeException e) {
			return String.valueOf(value);
		}
	}

	// ---------------------------------------------------------------- resources and screen

	public static int dipToPixel(Context context, int dip) {
		// Rounded to whole pixels: 10 dip at density 1.5 gives 15, at 1.33 gives 13.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}

	/** Returns {width, height} of the default display in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The id is looked up by name among platform resources; 0 means the platform has none.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Returns {width, height} of the drawable's intrinsic size. */
	public static int[] getDrawableSize(Context context, int drawableId) {
		Drawable drawable = context.getResources().getDrawable(drawableId);
		return new int[] { drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() };
	}

	public static int getRId(Context context, String name, String type) {
		// 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getStringFromRId(Context context, int id) {
		return context.getString(id);
	}

	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id);
	}

	public static float getDimensionFromRId(Context context, int id) {
		return context.getResources().getDimension(id);
	}

	/** Staging builds run under Helper.STAGING_PACKAGE. */
	public static boolean isStaging(Context context) {
		return Helper.STAGING_PACKAGE.equals(context.getPackageName());
	}

	/** Screens smaller than "large" are taken for phones, the rest for tablets. */
	public static boolean isPhone(Context context) {
		// The mask keeps only the size bits of screenLayout.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// UNDEFINED (0), SMALL and NORMAL all count as phone.
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// ---------------------------------------------------------------- audio

	/** Audio counts as on when the ringer is in normal mode (not silent or vibrate). */
	public static boolean isAudioOn(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate and silent both count as off.
		return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/** Sets the media (music) stream volume. */
	public static void setVolume(Context context, int volume) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0: no volume panel is shown and no sound is played.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	// ---------------------------------------------------------------- network

	public static NetConnectionType currentNetConnectionType(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give NONE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetConnectionType.NONE;
		}
		// Every connected type other than Wi-Fi counts as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI
				? NetConnectionType.WIFI : NetConnectionType.MOBILE;
	}

	public static boolean isWifiConnected(Context context) {
		return currentNetConnectionType(context) == NetConnectionType.WIFI;
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// True when Wi-Fi is switched on, connected or not; isWifiConnected asks about the
		// connection.
		return wm != null && wm.isWifiEnabled();
	}

	// ---------------------------------------------------------------- request signing

	/**
	 * Returns the Authorization header value for a GET of the url:
	 * TelneLio token="&lt;token&gt;", signature="&lt;hex HMAC-SHA1 of url.buildRelativeUrl()&gt;".
	 * Without a secret or token (signed out) there is nothing to sign with and null is returned.
	 */
	public static String sign(GenericUrl url, String secret, String token) {
		// TextUtils.isEmpty treats null and "" alike.
		if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(token)) {
			return null;
		}
		// Only the relative form (path and query) is signed, so scheme and host do not enter the
		// signature.
		return authorization(token, hmacSha1Hex(secret, url.buildRelativeUrl()));
	}

	/**
	 * Sets the Authorization header on the request. The string signed is the relative URL and,
	 * when the request has a body, "\n" plus the hex SHA-1 of the body bytes. Without a secret or
	 * token (before sign-in) the request is left unsigned. A body that cannot be read is left
	 * unsigned too: execute() then meets the same read error in the caller's own handler.
	 */
	public static void sign(HttpRequest req, String secret, String token) {
		if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(token)) {
			return;
		}
		// Same relative form as the GET signer, so a request without a body signs the same string.
		String data = req.getUrl().buildRelativeUrl();
		HttpContent content = req.getContent();
		if (content != null) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				content.writeTo(body);
			} catch (IOException e) {
				log(e.getMessage(), "sign: body not readable");
				return;
			}
			// The signed string is then the relative URL, a newline and 40 hex digits.
			data += "\n" + sha1Hex(body.toByteArray());
		}
		req.getHeaders().setAuthorization(authorization(token, hmacSha1Hex(secret, data)));
	}

	private static String authorization(String token, String signature) {
		// Token and signature sit in double quotes unescaped, so neither may contain a quote.
		return AUTH_SCHEME + " token=\"" + token + "\", signature=\"" + signature + "\"";
	}

	private static String hmacSha1Hex(String secret, String data) {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			// Key and data are both UTF-8 bytes; the server has to use the same encoding.
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_SHA1));
			return hex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			// HmacSHA1, SHA-1 and UTF-8 are standard in every Java runtime, so these failures
			// become unchecked errors.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1Hex(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lowercase digits per byte; masking with 0xf drops the sign extension, so byte -1
			// gives "ff". A 20-byte SHA-1 gives 40 characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- text

	public static boolean checkEmail(String email) {
		// Trimmed only for the check; surrounding spaces pass, and the caller's string is not
		// changed.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/** Cuts the text to maxLength characters and marks the cut with "...". */
	public static String truncate(String text, int maxLength) {
		// "..." comes after maxLength characters, so the result is up to maxLength + 3 long:
		// "abcdef" with 3 gives "abc...". A negative maxLength throws.
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}

	public static String combine(String[] parts, String separator) {
		// A null array gives "", not null.
		return parts == null ? "" : TextUtils.join(separator, parts);
	}

	/** "http://host/a/b?c=1" becomes "/a/b?c=1"; text that is no URL is returned unchanged. */
	public static String stripHostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		try {
			URL u = new URL(url);
			// Host, port and any #fragment are dropped; a URL with no path and no query gives "".
			return u.getQuery() == null ? u.getPath() : u.getPath() + "?" + u.getQuery();
		} catch (MalformedURLException e) {
			// A relative path also fails to parse and comes back unchanged.
			return url;
		}
	}

	public static String lastPathComponent(String url) {
		// Null when the path has no segments.
		return url == null ? null : Uri.parse(url).getLastPathSegment();
	}

	/** The extension after the last dot of the file name, without the dot; "" when none. */
	public static String fileExtensionOfPath(String path) {
		// Only the last name counts, so a dot in a folder is ignored: "a.b/c" gives "". ".hidden"
		// gives "hidden".
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Writes a whole-number double (such as a Facebook id) without exponent or decimals. */
	public static String doubleToString(Double value) {
		// Locale.US keeps ASCII digits and no grouping: 1.0E10 gives "10000000000".
		return value == null ? null : String.format(Locale.US, "%.0f", value);
	}

	public static int toInt(boolean value) {
		return value ? 1 : 0;
	}

	/** Thousands are grouped in the user's locale, e.g. 12345 gives "12,345". */
	public static String formatNumber(int number) {
		// The default locale is read on every call.
		return NumberFormat.getIntegerInstance().format(number);
	}

	/** Index of value in values, or 0 (the first entry) when it is not there. */
	public static int getPosition(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		// A missing value also gives 0, so the caller cannot tell it from a match at the first
		// entry.
		return 0;
	}

	public static int[] concatenateIntArray(int[] first, int[] second) {
		int[] result = new int[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	// ---------------------------------------------------------------- time

	/** Milliseconds as "mm:ss" (or "h:mm:ss" from one hour), rounded to the nearest second. */
	public static String getNiceTimeString(long millis) {
		// Halves round up: 59,500 ms gives "01:00", 3,599,600 ms gives "1:00:00".
		long seconds = Math.round(millis / 1000.0);
		long hours = seconds / 3600;
		if (hours > 0) {
			// Minutes wrap at 60 only here; below an hour seconds / 60 is at most 59.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** Milliseconds as seconds with three decimals, e.g. 1234 gives 1.234. */
	public static double milliSecondsToSecondsRound3(long millis) {
		return millis / 1000.0;
	}

	/** A time in milliseconds, given as text, as the short month and day, e.g. "Mar 5". */
	public static String getMonthAndDay(String millis) {
		// Text that is null or not a number throws NumberFormatException; month names follow the
		// default locale.
		return new SimpleDateFormat("MMM d", Locale.getDefault())
				.format(new Date(Long.parseLong(millis)));
	}

	/** A time in milliseconds, given as text, as a medium date in the user's locale. */
	public static String getDatestring(String millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM)
				.format(new Date(Long.parseLong(millis)));
	}

	/**
	 * "centur" covers "century" and "centuries"; \w* takes the rest of the word, singular or
	 * plural.
	 */
	private static final Pattern PRETTY_TIME =
			Pattern.compile("^(\\d+) (second|minute|hour|day|week|month|year|decade|centur)\\w* ago$");

	/** Shortens PrettyTime text: "5 minutes ago" gives "5m", "moments ago" gives "now". */
	public static String compactPrettyTime(String prettyTime) {
		if (prettyTime == null) {
			return null;
		}
		Matcher m = PRETTY_TIME.matcher(prettyTime.trim());
		if (m.matches()) {
			String unit = m.group(2);
			String suffix;
			// "mo" keeps months apart from minutes.
			if (unit.equals("month")) {
				suffix = "mo";
			} else if (unit.equals("decade")) {
				suffix = "dec";
			} else if (unit.equals("centur")) {
				suffix = "c";
			} else {
				// Other units keep their first letter: s, m, h, d, w, y.
				suffix = unit.substring(0, 1);
			}
			return m.group(1) + suffix;
		}
		// Checked on the untrimmed text, unlike the pattern match.
		if (prettyTime.startsWith("moments")) {
			return "now";
		}
		return prettyTime;
	}

	/** The container extension for a MediaRecorder.OutputFormat value. */
	public static String getOutputFormat(int outputFormat) {
		switch (outputFormat) {
		case MediaRecorder.OutputFormat.THREE_GPP:
			return "3gp";
		case MediaRecorder.OutputFormat.WEBM:
			return "webm";
		case MediaRecorder.OutputFormat.MPEG_4:
		default:
			// Any other format falls back to mp4.
			return "mp4";
		}
	}

	// ---------------------------------------------------------------- bitmaps

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Scales the bitmap, keeping its aspect, so that its shorter side is size pixels. */
	public static Bitmap resizeBitmapTo(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The shorter side becomes size, up or down: 1200x800 with size 400 gives 600x400. Each
		// side stays at least 1 pixel.
		float scale = size / (float) Math.min(w, h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}

	/** Crops the centred square and scales it down to MAX_SQUARE_SIZE when larger. */
	public static Bitmap squareAndResize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		// The offsets centre the square: 1000x600 gives a 600 square taken from x = 200.
		Bitmap square = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		// A smaller square keeps its size; it is never enlarged.
		if (side > MAX_SQUARE_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_SQUARE_SIZE, MAX_SQUARE_SIZE, true);
		}
		return square;
	}

	/** Rotates clockwise by the given degrees (negative turns anticlockwise). */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For angles that are not multiples of 90 the result grows to hold the turned image.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** A copy with its corners rounded by the radius in pixels; the corners are transparent. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 so the cut corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The canvas starts fully transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps bitmap pixels only where the rounded rect was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void setSquaredImageView(Context context, ImageView imageView, Bitmap bitmap) {
		if (bitmap == null) {
			imageView.setImageDrawable(null);
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A square bitmap is set as it is; others get their centred square, which CENTER_CROP then
		// fits to the view.
		imageView.setImageBitmap(w == h ? bitmap
				: Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side));
	}

	/** As above, with paddingDip dips of padding around the image. */
	public static void setSquaredImageView(Context context, ImageView imageView, Bitmap bitmap,
			int paddingDip) {
		// The padding is set even when the bitmap is null.
		int padding = dipToPixel(context, paddingDip);
		imageView.setPadding(padding, padding, padding, padding);
		setSquaredImageView(context, imageView, bitmap);
	}

	public static String encodeTobase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect. Base64.DEFAULT breaks lines every
		// 76 characters.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}

	public static Bitmap decodeBase64(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		// Null when the bytes are no image; text that is not Base64 throws
		// IllegalArgumentException.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Writes the bitmap as JPEG when the name ends in .jpg or .jpeg, as PNG otherwise. */
	public static void saveBitmap(Bitmap bitmap, String filename) throws IOException {
		String lower = filename.toLowerCase(Locale.US);
		// Compared in lower case, so ".JPG" also gives JPEG.
		Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		OutputStream out = new FileOutputStream(filename);
		try {
			// Quality 90 applies to JPEG only; the file is closed even if compress throws.
			bitmap.compress(format, 90, out);
		} finally {
			out.close();
		}
	}

	/** Downloads an image; null when it cannot be fetched or decoded. */
	public static Bitmap getBitmapFromURL(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream in = connection.getInputStream();
			try {
				// decodeStream gives null when the data is not an image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log(e.getMessage(), "getBitmapFromURL failed");
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The mini thumbnail of the newest video in the gallery, or null when there is none. */
	public static Bitmap getLastThumbnail(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID }, null, null,
					MediaStore.Video.Media.DATE_TAKEN + " DESC");
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			return MediaStore.Video.Thumbnails.getThumbnail(cr, cursor.getLong(0),
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		} catch (RuntimeException e) {
			log(e.getMessage(), "getLastThumbnail failed");
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * Creates an empty file in the app's cache folder and returns its path. If that fails the
	 * path of a fresh name there is returned, so the caller's own write reports the error.
	 */
	public static String createTempFile(Context context, String prefix, String suffix) {
		File dir = context.getCacheDir();
		try {
			// A random part goes between prefix and suffix; a prefix under three characters throws
			// IllegalArgumentException, which is not caught.
			return File.createTempFile(prefix, suffix, dir).getAbsolutePath();
		} catch (IOException e) {
			log(e.getMessage(), "createTempFile failed");
			// nanoTime keeps fallback names apart between calls.
			return new File(dir, prefix + System.nanoTime() + suffix).getAbsolutePath();
		}
	}

	/** Path of the first file in the cache folder whose name contains the text, or null. */
	public static String findTempFileContaining(Context context, String text) {
		// Empty text would match every file; it matches none instead.
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		// listFiles gives null when the folder cannot be read.
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				// listFiles has no set order, so with several matches which path comes back is not
				// fixed.
				if (f.isFile() && f.getName().contains(text)) {
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/** Deletes the files in the cache folder whose names contain the text. */
	public static void clearTempFilesContaining(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			// Empty text would match the whole cache; nothing is deleted instead.
			return;
		}
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().contains(text)) {
					f.delete();
				}
			}
		}
	}

	private static File sdcardTmpFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), SDCARD_TMP_FOLDER);
		// The mkdirs result is not checked; a folder that cannot be made shows up as a failed
		// write later.
		dir.mkdirs();
		return dir;
	}

	private static boolean sdcardWritable() {
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A fresh file name (not created) in the temporary folder on external storage. */
	public static String getTempFilenameInSDCard(String prefix, String suffix) {
		// The name differs only by the millisecond time between prefix and suffix.
		return new File(sdcardTmpFolder(), prefix + System.currentTimeMillis() + suffix)
				.getAbsolutePath();
	}

	/** Deletes the files in the external temporary folder whose names start with the prefix. */
	public static void removeFileFromTmpInSDCard(String prefix) {
		if (!sdcardWritable()) {
			return;
		}
		File[] files = sdcardTmpFolder().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(prefix)) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Downloads the url into a temporary file (in the external temporary folder when it can be
	 * written, so that removeFileFromTmpInSDCard clears it, else in the cache folder) and returns
	 * its path, or null when the download fails.
	 */
	public static String downloadAndSaveTempFile(Context context, String prefix, String url) {
		HttpURLConnection connection = null;
		File file = null;
		try {
			String ext = fileExtensionOfPath(Uri.parse(url).getPath());
			// The cache folder is used when external storage is not mounted or the folder cannot
			// be written.
			File dir = sdcardWritable() ? sdcardTmpFolder() : null;
			if (dir == null || !dir.canWrite()) {
				dir = context.getCacheDir();
			}
			// The extension comes from the URL path: ".../clip.mp4" gives ".mp4"; without one the
			// suffix is null and createTempFile uses ".tmp".
			file = File.createTempFile(prefix, ext.isEmpty() ? null : "." + ext, dir);
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any final status other than 200 fails the download.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			log(url + " " + e.getMessage(), "downloadAndSaveTempFile failed");
			if (file != null) {
				// A partly written file is removed, so no truncated file is left behind.
				file.delete();
			}
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean deleteFile(String path) {
		// A null path gives false.
		return path != null && new File(path).delete();
	}

	public static String getFolderFromFilename(String filename) {
		// Null when the name has no folder part.
		return filename == null ? null : new File(filename).getParent();
	}

	/** Deletes the files directly inside the folder; the folder itself stays. */
	public static void emptyTempFolder(String folder) {
		if (folder == null) {
			return;
		}
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File f : files) {
				// Subfolders and the files in them are left in place.
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}
}
