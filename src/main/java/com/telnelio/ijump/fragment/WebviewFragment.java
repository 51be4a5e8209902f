/*
 * Subclasses pass their WebView to setWebView, which stores it and the URL, attaches the touch
 * listener and link-routing client, and loads the page. A signed load needs the secret and access
 * token, which onCreate reads from the application object, so setWebView must run after onCreate.
 * Each finished page goes to onLoaded, which ends the refresh on an AppStartPoint host. refresh
 * reloads whichever WebView was last given.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.http.GenericUrl;
import com.google.common.base.Strings;
import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.widget.LogCat;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base fragment that loads a URL into a WebView, optionally with a signed Authorization header,
 * and maps in-app telnelio: links and mailto: links to app screens and intents.
 */
public abstract class WebviewFragment extends Fragment implements View.OnTouchListener {

	private String mUri;
	private boolean mSign;
	private WebView webView;

	protected String mAccessToken;
	protected String mSecret;
	private Context mContext;
	boolean setJavascriptActive = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSecret = TelneLioApplication.getApplication().getSecret();
		mAccessToken = TelneLioApplication.getApplication().getAccessToken();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * The message/rfc822 type narrows the chooser to email apps; cc is passed as one string.
	 */
	public  static Intent newEmailIntent(Context context,String address, String subject, String body, String cc) {  
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address});   
		intent.putExtra(Intent.EXTRA_TEXT, body);  
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);  
		intent.putExtra(Intent.EXTRA_CC, cc);  
		intent.setType("message/rfc822");  
		return intent;  
	}  

	public void onLoaded(WebView view, String url) {
		if(getActivity() instanceof AppStartPoint) {
			((AppStartPoint)getActivity()).completeRefresh();
		}
	}

	/**
	 * Splits on '&', cuts each pair at its first '=' and URL-decodes both sides; a repeated key
	 * keeps the last value. Example: "name=My%20Feed&url=recent" gives name "My Feed" and url
	 * "recent". A pair with no '=' makes substring throw StringIndexOutOfBoundsException.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), 
	                URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}

	protected LogCat logcat = new LogCat().t(getClass().getSimpleName());

	private WebViewClient client = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				URI uri = new URI(url);

				// Links with the telnelio scheme are always consumed. "/hashtags/foo" splits into
				// "", "hashtags" and "foo", so path[1] is the section and path[2] its argument,
				// and a single element means an empty path.
				if(uri.getScheme().equals("telnelio")) {
					Map<String, String> qs = null;
					String query = uri.getQuery();
					if(query != null) {
						try {
							qs = splitQuery(query);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					String[] path = uri.getPath().split("/");

					if(path.length == 1) return true;

					if(path[1].equals("hashtags")) {
						SearchActivity.start(mContext, path[2], 7);
					} else if(path[1].equals("feeds"))
					{
						// The name and url query values are sent as a JSON array; url "recent"
						// gives type 2, "feed" gives 3, and anything else gives 1.
						String[] str = new String[]{qs.get("name"),qs.get("url")};
						int type = 1;
						if (str[1].equals("recent")) {
							type = 2;
						} else if (str[1].equals("feed")) {
							type = 3;
						}
						SearchActivity.start(mContext, Util.gson.toJson(str), type);
					} else if(path[1].equals("videos") && !Strings.isNullOrEmpty(path[2]))
					{
						SearchActivity.start(mContext, path[2], 8);
					} else if (!Strings.isNullOrEmpty(path[1])  && path.length==2){
						String id = qs.get("id");
						if (!Strings.isNullOrEmpty(id))  {
							UserDetailActivity.start(mContext, Long.parseLong(id), path[1]);
						}
					}						
					return true;
				} 
				else if(uri.getScheme().equals("mailto")) {
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(mContext, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					startActivity(i);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			onLoaded(view, url);
		}


	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the container's layout params are not applied.
		return inflater.inflate(R.layout.fragment_webview_generic, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Set the webview that targets to load the fragment content
	 * 
	 * @param w
	 * 		target webview.
	 * @param uri
	 * 		target uri.
	 */
	protected void setWebView(WebView w, String uri, boolean sign) {
		if(w != null) {
			mUri = uri;
			mSign = sign;
			webView = w;
			w.setOnTouchListener(this);
			w.setWebViewClient(client);
			if( setJavascriptActive )
				w.getSettings().setJavaScriptEnabled(true);

			Map<String, String> headers = new HashMap<String, String>();
			// The Authorization header is added only for signed loads, computed from the URL,
			// secret and access token.
			if(sign) {
				headers.put("Authorization", Util.sign(new GenericUrl(uri), mSecret, mAccessToken));
			}

			w.loadUrl(uri, headers);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the WebView handle every touch itself.
		return false;
	}

	/**
	 * Refresh the current page
	 */
	public void refresh() {
		if( webView != null ) {
			webView.reload();
		}
	}
}
