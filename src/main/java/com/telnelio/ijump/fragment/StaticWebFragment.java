/*
 * Shows a fixed web page, such as the terms of service or the privacy policy, in the generic
 * webview layout under a header title. The URL and optional title come from the fragment arguments
 * or, when those are missing, from the host activity's intent extras, and the page is handed to
 * the inherited setWebView.
 */
package com.telnelio.ijump.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

public class StaticWebFragment extends WebviewFragment {

	public static final String TOS_URL =  "http://app.example/tos?app_webview=1" ;
	public static final String PP_URL = "http://app.example/privacy?app_webview=1" ;
	/**
	 * Keys for the title and URL, used alike in fragment arguments and in intent extras.
	 */
	public static final String TITLE = "title";
	public static final String URL = "url";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview_generic, null);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Util.log("StaticWebFragment onActivityCreated");
		Bundle args = getArguments();
		if (args == null || args.isEmpty()) {
			args = getActivity().getIntent().getExtras();
		}
		Preconditions.checkNotNull(args);

		String url = args.getString(URL);
		String title = args.getString(TITLE);

		TextView titleView = (TextView) getView().findViewById(R.id.header_title);
		if (titleView != null) {
			if (!Strings.isNullOrEmpty(title)) {
				titleView.setText(title);
			} else {
				// Without a title, the header falls back by exact URL match against the two
				// constants; any other URL leaves the header text unchanged.
				if (url.equals(TOS_URL)) {
					titleView.setText(R.string.tos);
				} else if (url.equals(PP_URL)) {
					titleView.setText(R.string.privacy);
				}
			}
		}

		WebView webView = (WebView) getView().findViewById(R.id.explore_webview);
		setWebView(webView, url, false);

	}

}
