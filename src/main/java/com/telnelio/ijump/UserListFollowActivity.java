/*
 * Opens one of five user lists. Each public starter fills an empty intent with the extras that
 * list needs and its action code. The likers, contributors and rejumpers lists carry a video's
 * hkey, and the follower lists carry a user's id and name. The private start then sets the target
 * class and launches the intent.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts UserListFollowFragment. The "action" extra selects the list: 3001 likers, 3002
 * contributors, 3005 followings, 3006 followers, 3009 rejumpers (extras as in UserListActivity).
 */
public class UserListFollowActivity extends TelnelioFragmentActivity {

	public static void startListLikers(Context context, String hkey) {
		start(context, new Intent().putExtra("hkey", hkey).putExtra("action", 3001));
	}

	public static void startListContributors(Context context, String hkey, String users) {
		// Only the contributors list also carries "users", passed on unchanged.
		start(context, new Intent().putExtra("hkey", hkey).putExtra("action", 3002).putExtra("users", users));
	}

	public static void startListRejumpers(Context context, String hkey) {
		start(context, new Intent().putExtra("hkey", hkey).putExtra("action", 3009));
	}

	public static void startListFollowers(Context context, long userId, String username) {
		// The follower lists are keyed by a user rather than by a video's hkey.
		start(context, new Intent().putExtra("user_id", userId).putExtra("username", username).putExtra("action", 3006));
	}

	public static void startListFollowings(Context context, long userId, String username) {
		start(context, new Intent().putExtra("user_id", userId).putExtra("username", username).putExtra("action", 3005));
	}

	private static void start(Context context, Intent intent) {
		// The class is set last, on the intent the caller already filled.
		intent.setClass(context.getApplicationContext(), UserListFollowActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list_follow);
	}
}
