/*
 * Opens the invite screen in one of three modes. The general invite builds its own title and link
 * from the signed-in user's id. The two video invites share videoInvite for the video's hkey,
 * title, link and creator. They differ only in the action code, and 3008 also sets whether Back is
 * hidden. onActivityResult forwards results to the active Facebook session.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Hosts UserListInviteFragment. The "action" extra selects the invite: 3003 a video to TelneLio
 * friends, 3004 a general invite, 3008 a video to TelneLio, Facebook and address-book friends
 * (extras as in UserListActivity).
 */
public class UserListInviteActivity extends TelnelioFragmentActivity {

	public static void startGeneralInvite(Context context, boolean isNueUser) {
		Intent intent = new Intent(context.getApplicationContext(), UserListInviteActivity.class);
		// The general invite uses a fixed string resource as its title, while video invites take
		// one from the caller.
		intent.putExtra("title", context.getString(R.string.follow_me_on_telnelio));
		intent.putExtra("action", 3004);
		// The link the SMS invites carry, for the Facebook invites
		intent.putExtra("invite url", "http://app-links.example/l/gi/" + TelneLioApplication.getApplication().getUserId_2());
		intent.putExtra("show search", true);
		if (isNueUser) {
			// The extra is put only when true; otherwise the key is absent from the intent.
			intent.putExtra("is_nue", true);
		}
		context.startActivity(intent);
	}

	public static void startVideoInviteJcOnly(Context context, String hkey, String title, String inviteUrl,
			long creatorId, String creatorName, boolean singleVideoAfterInvite) {
		// Action 3003 is added after the shared extras are in place.
		context.startActivity(videoInvite(context, hkey, title, inviteUrl, creatorId, creatorName,
				singleVideoAfterInvite).putExtra("action", 3003));
	}

	public static void startVideoInviteJCFbAddressBook(Context context, String hkey, String title, String inviteUrl,
			long creatorId, String creatorName, boolean singleVideoAfterInvite) {
		// hide_back_button takes the same value as single_video_after_invite.
		context.startActivity(videoInvite(context, hkey, title, inviteUrl, creatorId, creatorName,
				singleVideoAfterInvite).putExtra("action", 3008).putExtra("hide_back_button", singleVideoAfterInvite));
	}

	private static Intent videoInvite(Context context, String hkey, String title, String inviteUrl,
			long creatorId, String creatorName, boolean singleVideoAfterInvite) {
		Intent intent = new Intent(context.getApplicationContext(), UserListInviteActivity.class);
		intent.putExtra("hkey", hkey);
		intent.putExtra("title", title);
		intent.putExtra("invite url", inviteUrl);
		// Every mode sets "show search" to true.
		intent.putExtra("show search", true);
		// Here user_id and username name the video's creator, not the signed-in user.
		intent.putExtra("user_id", creatorId);
		intent.putExtra("username", creatorName);
		intent.putExtra("single_video_after_invite", singleVideoAfterInvite);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list_invite);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login screen's answer, when a Facebook invite had to log in
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
