/*
 * Sends a Facebook app request that invites friends to a URL, building on the text fields of
 * Inviter. setContent(action) fills the title, message and notification text from string
 * resources, and setData builds the encoded payload that carries the invite URL plus tracking
 * parameters. sendRequest opens a session and, on the UI thread, shows a requests dialog built
 * from those fields. The runnable reads the fields when it runs, so setVideoTitle must come before
 * setContent for video invites, and setContent and setData must come before sendRequest.
 */
package com.telnelio.ijump.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.api.client.util.Strings;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

import java.net.URLEncoder;

public class FacebookInviter extends Inviter {
	
	/**
	 * Action codes for setContent; COSTAR_INVITE and WATCH_INVITE produce the same text.
	 */
	public static final int GENERAL_INVITE = 1;
	public static final int COSTAR_INVITE = 2;
	public static final int WATCH_INVITE = 3;
	private String data;
	private String to;
	private String videoTitle = "";
	public FacebookInviter(Context context, String url, long userid) {
		super(context, url, userid);
	}


	public String getTo() {
		return to;
	}


	public void setTo(String to) {
		this.to = to;
	}


	public String getVideoTitle() {
		return videoTitle;
	}


	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}


	/**
	 * Set to true once a dialog returns a request id; nothing in this class resets it.
	 */
	private boolean fbRequestHasBeenSent = false;
	
	
	/**
	 * A general invite uses fb_general_title as title and fb_general_invite as both message and
	 * notification. Video invites use fb_video_invite as title and append a space and the video
	 * title to it for the other two; any other action leaves the content unchanged.
	 */
	public void setContent (int action)
	{
		switch (action)
		{
		case GENERAL_INVITE: 
			setContent (getString(R.string.fb_general_title), getString(R.string.fb_general_invite), getString(R.string.fb_general_invite));break;
		case COSTAR_INVITE:  
		case WATCH_INVITE:   setContent (getString(R.string.fb_video_invite), getString(R.string.fb_video_invite) + " " + this.videoTitle, getString(R.string.fb_video_invite) + " " + this.videoTitle);break;
		}
			
	}
	public void setData ()
	{
		String url;
		// For userId 7, an inviteUrl that already contains '?' gets "&mtclk=fbinv&inviter_id=7"
		// appended, and one without '?' gets "?mtclk=fbinv&inviter_id=7".
		if (inviteUrl.contains("?"))
			url = inviteUrl + "&mtclk=fbinv&inviter_id=" + userId;
		else url = inviteUrl + "?mtclk=fbinv&inviter_id=" + userId;
		// The whole URL is form-encoded so it fits as one value after "url="; if encoding throws,
		// the unencoded URL is used.
		try {
			url = URLEncoder.encode(url, "utf-8");
		}
		catch (Exception e)
		{
			
		}
		this.data = "url=" + url;
	}
	
	public void sendRequest (final Activity activity,final Handler uiThreadHandler, final OnCompleteListener onCompleteListener)
	{
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an open session leads to a dialog; any other state reported to this
				// callback does nothing.
				if (session.isOpened()){
				    Runnable executeRunnable = new Runnable() {
						
						@Override
						public void run() {
							Bundle params = new Bundle();
							
							params.putString("message", message);		
							params.putString("data", data); 
							params.putString("title", title);
							// The recipient is sent only when non-empty, so with no "to" the user
							// picks friends in the dialog.
							if (!Strings.isNullOrEmpty(to))
								params.putString("to", to);
							params.putString("notification_text", notificationText);
							
							// No dialog is built for an activity that is finishing, since its
							// window would be going away.
							if (!activity.isFinishing()) {
								WebDialog requestsDialog = (
										new WebDialog.RequestsDialogBuilder(activity,
												Session.getActiveSession(), 
												params))
												.setOnCompleteListener(new OnCompleteListener() {
													@Override
													public void onComplete(Bundle values, FacebookException error) {
														// A cancellation shows request_canceled and any
														// other error shows network_error; with no error, a
														// returned request id means the request was sent,
														// and no id is also treated as cancelled.
														if (error != null) {
															if (error instanceof FacebookOperationCanceledException) {
																Util.toast(TelneLioApplication.getApplication(),mContext.getResources().getString(R.string.request_canceled));
															} else {
																Util.toast(TelneLioApplication.getApplication(),mContext.getResources().getString(R.string.network_error));
															}
														} else {
															final String requestId = values.getString("request");
															if (requestId != null) {
																Util.toast(TelneLioApplication.getApplication(),mContext.getResources().getString(R.string.request_sent));
																fbRequestHasBeenSent = true;
															} else {
																Util.toast(TelneLioApplication.getApplication(),mContext.getResources().getString(R.string.request_canceled));
															}
														}
														// The caller's listener gets the raw result after
														// the toast, whatever the outcome.
														if (onCompleteListener != null)
															onCompleteListener.onComplete(values, error);
													}

												}).build();
								requestsDialog.show();
							}
						}
					};
					// Posted to uiThreadHandler so the dialog is built and shown on the UI thread.
					uiThreadHandler.post(executeRunnable);
				}
			}
		});
	}

}
