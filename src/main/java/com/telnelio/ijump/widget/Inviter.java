/*
 * Holds the shared state of an invitation: target URL, inviting user id, context, and title,
 * message and notification text. The fields are package-private so subclasses in this package read
 * them directly. setContent sets all three texts at once, and getString resolves resource ids
 * through the stored context.
 */
package com.telnelio.ijump.widget;

import android.content.Context;

public class Inviter {
	long userId;
	String title;
	String message;
	String notificationText;

	String inviteUrl;
	Context mContext;

	public Inviter (Context context, String url, long userid)
	{
		this.inviteUrl = url;
		this.userId = userid;
		this.mContext = context;
	}

	

	public void setContent (String title, String message, String nt)
	{
		setTitle(title);
		setMessage (message);
		setNotificationText(nt);
	}

	String getString (int id)
	{
		return mContext.getResources().getString(id);
	}
	
	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public String getMessage() {
		return message;
	}



	public void setMessage(String message) {
		this.message = message;
	}



	public String getNotificationText() {
		return notificationText;
	}



	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}
}
