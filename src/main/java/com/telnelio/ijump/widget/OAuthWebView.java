/*
 * Runs the three-legged OAuth 1 flow inside a WebView through a Scribe OAuthService and reports
 * the outcome to a Listener. start() replaces and cancels any earlier OAuthTask, then runs a new
 * one that fetches a request token in the background and loads the authorization page on the UI
 * thread. The background thread then waits on the task's monitor. When the page redirects to the
 * callback URL with an oauth_verifier, the wait is released and an OAuthVerifyTask trades the
 * verifier for an access token, calls verifyUrl signed with it and passes token and body to
 * onSuccess. Errors, a missing verifier and cancellation go to onFailure.
 */
package com.telnelio.ijump.widget;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.util.Strings;
import com.telnelio.ijump.Util;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class OAuthWebView extends WebView {
	private static final String TAG = "OAuthView";
	private static final boolean DEBUG = false;

	public enum Result {
		SUCCESS, CANCELLATION, REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
	}

	/**
	 * Every callback is made from AsyncTask or WebViewClient callbacks, so it runs on the main
	 * thread.
	 */
	public interface Listener {
		void onSuccess(OAuthWebView view, Token accessToken, String body);

		void onFailure(OAuthWebView view, Result result);
	}

	/**
	 * Set by start() and read by both the running OAuthTask and its OAuthVerifyTask.
	 */
	OAuthService mOAuthService;
	private boolean cancelOnDetachedFromWindow = true;
	private boolean isDebugEnabled = DEBUG;

	/**
	 * Current task; reads and writes are guarded by this view's monitor so start(), cancel() and a
	 * finishing task can swap it without losing a reference.
	 */
	private OAuthTask mOAuthTask;

	public OAuthWebView(Context context) {
		super(context);
		init();
	}

	public OAuthWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OAuthWebView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void log(final String message) {
		if (isDebugEnabled()) {
			Log.d("OAuthView", message);
		}
	}

	/**
	 * Caching is off so each start reloads the provider's login page, and JavaScript is enabled
	 * for that page.
	 */
	private void init() {
		final WebSettings settings = getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * callbackUrl, verifyUrl and listener must be non-null or IllegalArgumentException is thrown.
	 */
	public void start(OAuthService oauthService, final String callbackUrl,
			final String verifyUrl, final Listener listener) {
		log("Starting.");
		if (callbackUrl == null || verifyUrl == null || listener == null) {
			throw new IllegalArgumentException();
		}

		this.mOAuthService = oauthService;

		OAuthTask oldOAuthTask;
		OAuthTask newOAuthTask;
		// The new task becomes current before the old one is cancelled, so the old task's
		// clearTaskReference leaves the new reference in place.
		synchronized (this) {
			oldOAuthTask = mOAuthTask;
			newOAuthTask = new OAuthTask();
			mOAuthTask = newOAuthTask;
		}

		cancelTask(oldOAuthTask);

		// Setting the listener before execute lets onCancelled report even if the task is
		// cancelled before doInBackground runs.
		newOAuthTask.listener = listener;
		newOAuthTask.execute(callbackUrl, verifyUrl, listener);
	}

	/**
	 * Detaches the current task first, then cancels it outside the lock; a null task is ignored.
	 */
	public void cancel() {
		OAuthTask oAuthTask;
		synchronized (this) {
			oAuthTask = mOAuthTask;
			mOAuthTask = null;
		}
		cancelTask(oAuthTask);
	}

	private void cancelTask(final OAuthTask oAuthTask) {
		if (oAuthTask != null) {
			if (!oAuthTask.isCancelled()) {
				log("Cancelling a task.");
				// cancel(true) interrupts the background thread, and the notify below wakes it if
				// it is blocked in waitForAuthorization so it sees isCancelled().
				oAuthTask.cancel(true);
			}
			// notify must be called while holding the task's monitor, matching the wait in
			// waitForAuthorization.
			synchronized (oAuthTask) {
				log("Notifying a task of cancellation.");
				oAuthTask.notify();
			}
		}
	}

	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setDebugEnabled(final boolean isDebugEnabled) {
		this.isDebugEnabled = isDebugEnabled;
	}

	public boolean isCancelOnDetachedFromWindow() {
		return cancelOnDetachedFromWindow;
	}

	public void setCancelOnDetachedFromWindow(
			final boolean cancelOnDetachedFromWindow) {
		this.cancelOnDetachedFromWindow = cancelOnDetachedFromWindow;
	}

	/**
	 * By default leaving the window cancels the flow, which ends in onFailure with CANCELLATION.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (isCancelOnDetachedFromWindow()) {
			cancel();
		}
	}

	/**
	 * Carries one authorization attempt: doInBackground runs on a worker thread, while
	 * onPreExecute, onProgressUpdate, the WebViewClient and onPostExecute run on the main thread.
	 */
	private class OAuthTask extends AsyncTask<Object, Void, Result> {
		private String callbackUrl;
		private String verifyUrl;
		private Token requestToken;
		/**
		 * These flags are written on the main thread and read by the waiting worker thread, hence
		 * volatile.
		 */
		private volatile String verifier;
		private Token accessToken;
		private String responseBody;
		private volatile boolean authorizationDone;
		private Listener listener;

		private class LocalWebViewClient extends WebViewClient {
			@Override
			public void onReceivedError(final WebView view,
					final int errorCode, final String description,
					final String failingUrl) {
				Log.e(TAG, "onReceivedError: [" + errorCode + "] " + description);
				// A load error is reported here and also releases the wait. doInBackground then
				// returns SUCCESS unless the task was cancelled, and onPostExecute reports nothing for SUCCESS.
				fireOnFailure(Result.AUTHORIZATION_ERROR);
				notifyAuthorization();
			}

			/**
			 * Any SSL certificate error cancels the page load.
			 */
			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, final SslError error) {

				handler.cancel();
			}

			/**
			 * Any URL starting with callbackUrl is intercepted, so the callback URL followed by
			 * ?oauth_verifier=abc yields the verifier abc; other URLs go through the default
			 * handling.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				boolean result = true;

				if (url.startsWith(callbackUrl)) {
					log("Detected the callback URL: " + url);

					Uri uri = Uri.parse(url);
					final String verifier = uri
							.getQueryParameter("oauth_verifier");

					// The wait is released before verification starts, so doInBackground returns
					// SUCCESS and success is reported later by OAuthVerifyTask.
					if (!Strings.isNullOrEmpty(verifier)) {
						notifyAuthorization();
						new OAuthVerifyTask().execute(verifier);
					} else {
						// A callback without a verifier, as when the user declines on the provider
						// page, reports CANCELLATION.
						fireOnFailure(Result.CANCELLATION);
						notifyAuthorization();
					}
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}

				return result;
			}
		}

		/**
		 * Runs the token exchange and the signed verifyUrl request off the main thread, storing
		 * the token and body in the enclosing task's fields for fireOnSuccess.
		 */
		private class OAuthVerifyTask extends AsyncTask<String, String, Boolean> {

			@Override
			protected void onPostExecute(final Boolean isOk) {
				if (isOk) {
					Util.log("Verify success");
					fireOnSuccess();
				} else {
					fireOnFailure(Result.CANCELLATION);
					Util.log("Verify failure");
				}
			}

			@Override
			protected Boolean doInBackground(final String... params) {
				// Any exception leaves the result false, which onPostExecute reports as
				// CANCELLATION.
				Boolean result = false;
				try {
					Verifier verifier = new Verifier(params[0]);

					// Trade the Request Token and Verifier for the Access Token
					accessToken = mOAuthService.getAccessToken(requestToken,
							verifier);

					OAuthRequest request = new OAuthRequest(Verb.GET, verifyUrl);
					mOAuthService.signRequest(accessToken, request);

					Response response = request.send();

					responseBody = response.getBody();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}

		private boolean checkCancellation(final String context) {
			boolean result;
			if (isCancelled()) {
				log("Cancellation was detected in the context of " + context);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// The client is installed on the main thread before the background step, so the
			// callback redirect is caught by this task.
			OAuthWebView.this.setWebViewClient(new LocalWebViewClient());
		}

		@Override
		protected Result doInBackground(Object... params) {
			Result result;
			if (checkCancellation("doInBackground() [on entry]")) {
				result = Result.CANCELLATION;
			} else {
				callbackUrl = (String) params[0];
				verifyUrl = (String) params[1];
				listener = (Listener) params[2];
				debugDoInBackground(params);

				// An OAuthException is swallowed here and shows up as a null request token below.
				try {
					this.requestToken = mOAuthService.getRequestToken();
				} catch (OAuthException e) {
				}

				if (requestToken == null) {
					log("Failed to get a request token");
					result = Result.REQUEST_TOKEN_ERROR;
				} else {
					// publishProgress makes onProgressUpdate load the authorization URL on the
					// main thread while this thread blocks in waitForAuthorization.
					authorize();
					boolean cancelled = waitForAuthorization();
					if (cancelled) {
						Util.log("Cancellation was detected while waiting.");
						result = Result.CANCELLATION;
					} else {
						if (checkCancellation("doInBackground() [before getAccessToken()]")) {
							Util.log("Task has been cancelled.");
							result = Result.CANCELLATION;
						} else {
							result = Result.SUCCESS;
						}
					}
				}
			}
			return result;
		}

		private void debugDoInBackground(Object[] params) {
			log("CALLBACK URL = " + (String) params[0]);
			log("VERIFY URL = " + (String) params[1]);
			// The system property is set on every run, whatever the debug flag.
			System.setProperty("twitter4j.debug", "true");
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			// Skipped when the task is already cancelled, so a replaced task does not load its
			// page over the new one.
			if (!checkCancellation("onProgressUpdate()")) {
				final String url = mOAuthService
						.getAuthorizationUrl(requestToken);
				log("Loading the authorization URL: " + url);
				loadUrl(url);
			}
		}

		@Override
		protected void onPostExecute(final Result result) {
			log("onPostExecute: result = " + result);
			// A null result is treated as cancellation.
			if (result == null) {
				fireOnFailure(Result.CANCELLATION);
			} else {
				switch (result) {
				// SUCCESS reports nothing here because onSuccess comes from OAuthVerifyTask once
				// the token exchange finishes.
				case SUCCESS:
					break;
				default:
					fireOnFailure(result);
					break;
				}
			}
			clearTaskReference();
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so each
		 * cancelled run still reports CANCELLATION.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			fireOnFailure(Result.CANCELLATION);
			clearTaskReference();
		}

		private void fireOnSuccess() {
			log("Calling Listener.onSuccess");
			listener.onSuccess(OAuthWebView.this, accessToken, responseBody);
		}

		private void fireOnFailure(final Result result) {
			log("Calling Listener.onFailure, result = " + result);
			listener.onFailure(OAuthWebView.this, result);
		}

		private void clearTaskReference() {
			synchronized (OAuthWebView.this) {
				// The reference is cleared only if it still points at this task, so a newer task
				// started meanwhile is kept.
				if (OAuthWebView.this.mOAuthTask == this) {
					OAuthWebView.this.mOAuthTask = null;
				}
			}
		}

		private void authorize() {
			publishProgress();
		}

		/**
		 * Loops until authorizationDone is set or the task is cancelled, checking both after every
		 * wake-up, so interrupts and spurious wake-ups just start another round.
		 */
		private boolean waitForAuthorization() {
			boolean cancelled;
			for (;;) {
				if (authorizationDone) {
					if (isDebugEnabled()) {
						Log.d(TAG, "Finished waiting "
								+ "for the authorization step to be done.");
					}
					cancelled = false;
					break;
				} else if (checkCancellation("waitForAuthorization()")) {
					cancelled = true;
					break;
				} else {
					synchronized (this) {
						try {
							if (isDebugEnabled()) {
								Log.d(TAG, "Waiting "
										+ "for the authorization step to be done.");
							}
							wait();
						} catch (InterruptedException e) {
							if (isDebugEnabled()) {
								Log.d(TAG, "Interrupted "
										+ "while waiting for the authorization step to be done.");
							}
						}
					}
				}
			}
			return cancelled;
		}

		private void notifyAuthorization() {
			// The flag is set before notify so a worker that checks it before calling wait returns
			// without blocking.
			authorizationDone = true;
			synchronized (this) {
				if (isDebugEnabled()) {
					Log.d(TAG, "Notifying "
							+ "that the authorization step was done.");
				}
				notify();
			}
		}
	}
}
