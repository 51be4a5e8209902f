/*
 * Static starters each build an intent to this activity carrying an "action" code plus the extras
 * that action uses, then start it from the caller's context. The codes are: 3001 likers, 3002
 * contributors, 3003 and 3008 video invites, 3004 general invite, 3005 followings and 3006
 * followers. UserListBaseAdapter treats 3003, 3008 and 3004 as invite modes, where rows become
 * checkboxes. onCreate only sets the layout and reads none of the extras itself.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UserListActivity extends TelnelioBaseActivity {

	/**
	 * The picture's hash key goes under "hkey", the same key other starters use for a feed id or
	 * video hash key.
	 */
	public static void startListLikers(Context context, String hashkeyOfPicture) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("hkey", hashkeyOfPicture);
		userListIntent.putExtra("action", 3001);
		context.startActivity(userListIntent);
	}	
	
	/**
	 * The feed id is also stored under "hkey", and the users string is passed on unchanged.
	 */
	public static void startListContributors(Context context, String feedId, String users) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("hkey", feedId);
		userListIntent.putExtra("action", 3002);
		userListIntent.putExtra("users", users);
		context.startActivity(userListIntent);
	}
		
	/**
	 * Because sourceUserId is a boxed Long, Java chooses the Serializable putExtra overload, so a
	 * null id is stored as null instead of failing on unboxing.
	 */
	public static void startVideoInviteJcOnly(Context context, String hashKey, String title, String body,
											  Long sourceUserId, String sourceUsername, boolean isSingleVideoAfterInvite) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("hkey", hashKey);
		userListIntent.putExtra("title", title);
		// The body argument is carried under the "invite url" key.
		userListIntent.putExtra("invite url", body);
		userListIntent.putExtra("action", 3003);
		userListIntent.putExtra("show search", true);
		userListIntent.putExtra("user_id", sourceUserId);
		userListIntent.putExtra("username", sourceUsername);
		userListIntent.putExtra("single_video_after_invite", isSingleVideoAfterInvite);
		context.startActivity(userListIntent);
	}

	/**
	 * The extras are the same as startVideoInviteJcOnly except for action 3008 and an extra
	 * "hide_back_button" flag.
	 */
	public static void startVideoInviteJCFbAddressBook(Context context, String hashKey, String title, String body,
													   Long sourceUserId, String sourceUsername, boolean isSingleVideoAfterInvite) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("hkey", hashKey);
		userListIntent.putExtra("title", title);
		userListIntent.putExtra("invite url", body);
		userListIntent.putExtra("action", 3008);
		userListIntent.putExtra("show search", true);
		userListIntent.putExtra("user_id", sourceUserId);
		userListIntent.putExtra("username", sourceUsername);
		userListIntent.putExtra("single_video_after_invite", isSingleVideoAfterInvite);
		// The back button is hidden exactly when the single-video flag is set.
		userListIntent.putExtra("hide_back_button", isSingleVideoAfterInvite);
		context.startActivity(userListIntent);
	}
	
	/**
	 * No "hkey" is added, and the title comes from a string resource instead of the caller.
	 */
	public static void startGeneralInvite(Context context, boolean isNueUser) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("title", context.getString(R.string.follow_me_on_telnelio));
		userListIntent.putExtra("action", 3004);
		userListIntent.putExtra("show search", true);
		// "is_nue" is only put when true, so a reader must treat a missing extra as false.
		if (isNueUser) {
			userListIntent.putExtra("is_nue", true);
		}
		context.startActivity(userListIntent);
	}
	
	public static void startListFollowers(Context context, long user_id, String username) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("user_id", user_id);
		userListIntent.putExtra("username", username);
		userListIntent.putExtra("action", 3006);
		context.startActivity(userListIntent);
	}
	
	/**
	 * Same extras as startListFollowers; only the action code differs, 3005 here against 3006.
	 */
	public static void startListFollowings(Context context, long user_id, String username) {
		Intent userListIntent = new Intent(context.getApplicationContext(), UserListActivity.class);
		userListIntent.putExtra("user_id", user_id);
		userListIntent.putExtra("username", username);
		userListIntent.putExtra("action", 3005);
		context.startActivity(userListIntent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
	}

}
