/*
 * Shows a searchable, checkable list of people to invite and sends the invites. They are followed
 * app users from the local database, Facebook friends and address-book contacts. onActivityCreated
 * reads the arguments, wires the views and starts the LoadContacts background task. That task
 * fills the three per-source lists for the current action, and its onPostExecute calls
 * constructCacheUser, which merges them once into mCachedUsers and shows a filtered copy. Typing
 * in the search box refilters that cache. The action button gathers checked users into invite
 * records, SMS numbers and Facebook ids. sendInvites texts the numbers, may open a Facebook
 * request dialog, then posts the records through InvitesService. The outcome comes back to
 * onReceiveResult through mInvitesResultReceiver, which shows a toast and closes the screen.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.MyContacts;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.UserListInviteAdapter;
import com.telnelio.ijump.model.FacebookUser;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.InvitesService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.widget.FacebookInviter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The fragment registers itself as the click, scroll and text listener of its views; reset, action
 * and back clicks arrive in the onResetClick, onActionClick and onBackClick overrides.
 */
public class UserListInviteFragment extends UserListFragment implements ServiceResultReceiver.IReceiver, TextWatcher {
	private UserListInviteAdapter mUserListAdapter;
	private ListView mUserListView;
	/**
	 * Request code handed to the ServiceResultReceiver and passed back as requestCode in
	 * onReceiveResult.
	 */
	private static final int REQUEST_INVITES = 2;
	/**
	 * Per-source lists written by the background task, then merged once into mCachedUsers; type 1,
	 * 2 and 3 users respectively.
	 */
	private ArrayList<User> telnelioUsers, facebookUsers, contactUsers;
	private MyContacts mMyContacts;
	private TextView mResetView;
	private EditText mEditView;
	private FrameLayout mSearchView;
	private ImageView mActionButton;
	private String mInviteUrl;
	private String mVideoTitle;
	private FacebookInviter facebookInviter;
	private ImageView mBackButton;
	private ServiceResultReceiver mInvitesResultReceiver;
	/**
	 * Cleared when a Facebook dialog is used, so the message-sent toast appears only for invites
	 * that skip Facebook.
	 */
	private boolean mToastAfterInviteResult;
	private boolean mSearchVideoAfterInvite;
	/**
	 * Copied into the adapter's field of the same name each time a new adapter is built.
	 */
	private boolean mDontHideActionButton;

	private TextView mTitleView;
	/**
	 * From the "is_nue" argument: adds select-all rows, hides the back button and starts Facebook
	 * users hidden.
	 */
	private boolean mIsNUE;
	private LinearLayout mExtraRows;

	private Button mSelectAllContacts;
	private Button mSelectAllFacebook;

	/**
	 * The lists start empty so constructCacheUser can merge all three even when the current action
	 * loads only some of them.
	 */
	public UserListInviteFragment() {
		super();
		mDontHideActionButton = false;
		telnelioUsers = new ArrayList<>();
		facebookUsers = new ArrayList<>();
		contactUsers = new ArrayList<>();
		mToastAfterInviteResult = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_invite_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built on the main thread, so the Handler posts service results back to the UI thread.
		mInvitesResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_INVITES);

		mInviteUrl = mArgs.getString("invite url");
		mVideoTitle = mArgs.getString("title");
		mSearchVideoAfterInvite = mArgs.getBoolean("single_video_after_invite");
		mIsNUE = mArgs.getBoolean("is_nue");

		View view = getView();
		mTitleView = Util.findView(view, R.id.user_list_title);
		mUserListView = Util.findView(view, R.id.listed_users);
		mSearchView = Util.findView(view, R.id.search);
		mEditView = Util.findView(view, R.id.keyword);
		mResetView = Util.findView(view, R.id.reset);
		mActionButton = Util.findView(view, R.id.action);
		mExtraRows = Util.findView(view, R.id.extra_rows);

		// The list header stays hidden unless "hide_header" is false or absent.
		boolean hideHeader = mArgs.getBoolean("hide_header");
		if (!hideHeader) {
			LinearLayout listHeaderView = Util.findView(getView(), R.id.list_header_view);
			listHeaderView.setVisibility(View.VISIBLE);
		}

		mBackButton = (ImageView) getView().findViewById(R.id.back);
		if (mArgs.getBoolean("hide_back_button")) {
			mBackButton.setVisibility(View.GONE);
		}

		// Without "show search" no text listener is attached, so the filter never changes after
		// load.
		if (mArgs.getBoolean("show search")) {
			mSearchView.setVisibility(View.VISIBLE);
			mEditView.addTextChangedListener(this);
			mResetView.setOnClickListener(this);
		}
		mActionButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mUserListView.setOnScrollListener(this);


		// When a video search follows the invite, the action button becomes a visible next button
		// that the adapter keeps shown.
		if (mSearchVideoAfterInvite) {
			mActionButton.setVisibility(View.VISIBLE);
			mActionButton.setImageResource(R.drawable.next_button_item);
			mDontHideActionButton = true;
		}

		if (mIsNUE) {
			// Inflating with mExtraRows as parent attaches the rows to it, so the buttons can be
			// found from the fragment's root view.
			LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.rows_extra_nue, mExtraRows);

			mSelectAllContacts = Util.findView(view, R.id.btn_select_all_contacts);
			mSelectAllContacts.setOnClickListener(selectOnClick);

			mSelectAllFacebook = Util.findView(view, R.id.btn_select_all_facebook);
			mSelectAllFacebook.setOnClickListener(selectOnClick);

			mExtraRows.setVisibility(View.VISIBLE);

			//make button visible for bottom
			mActionButton.setVisibility(View.VISIBLE);
			mActionButton.setImageResource(R.drawable.next_button_item);
			mDontHideActionButton = true;
			mBackButton.setVisibility(View.GONE);

		}

		mMyContacts = new MyContacts();
		// Starts the asynchronous load; the list stays empty until LoadContacts finishes.
		loadMoreUsers();
	}

	/**
	 * The contacts button toggles select-all at once. The Facebook button's first press only
	 * reveals the type 2 users, which start hidden in this mode, and relabels it; later presses
	 * toggle select-all.
	 */
	private View.OnClickListener selectOnClick = new View.OnClickListener () {

		// Set only once an adapter exists, so a press before loading finishes does nothing and the
		// next press tries the reveal again.
		private boolean FBFriendsLoaded;

		@Override
		public void onClick (View v) {
			switch (v.getId()){
				case R.id.btn_select_all_contacts:
					selectAll(v);
					break;
				case R.id.btn_select_all_facebook:
					//check if load facebook has been clicked
					//if not, load facebook list
					//if so, continue to select all

					if (FBFriendsLoaded) {
						selectAll(v);

					} else {
						if (mUserListAdapter != null) {

							mSelectAllFacebook.setText(R.string.select_all);
							mUserListAdapter.makeUserTypeVisible(2);
							FBFriendsLoaded = true;
						}
					}
					break;
				default:
					break;
			}

		}
	};

	/**
	 * Uses the button's own selected state as the toggle. Example: an unselected contacts button
	 * selects every type 3 user, becomes selected and reads unselect-all; a second press reverses
	 * all three.
	 */
	private void selectAll (View v) {
		if (mUserListAdapter != null) {

			int id = v.getId();
			//check if is selected or not
			boolean isSelected =  v.isSelected();


			// Contacts button maps to type 3; any other button to type 2.
			mUserListAdapter.selectAllFriendsByType( id == R.id.btn_select_all_contacts ? 3 : 2, !isSelected);
			v.setSelected(isSelected ? false: true);
			//set textview
			//if true, "Select All"
			//if false, "Unselect All"
			Button currentButton = (id == R.id.btn_select_all_contacts ? mSelectAllContacts : mSelectAllFacebook);
			currentButton.setText( isSelected ? R.string.select_all : R.string.unselect_all );
		}
	}

	/**
	 * Builds a fresh adapter over mUsers on every call. If the stored "nue_select_all_contacts"
	 * value is 1, it preselects every visible select-all group and puts its button in the selected
	 * state.
	 */
	@Override
	public void setUserListAdapter() {
		mUserListAdapter = new UserListInviteAdapter(mContext, mUsers, getView());
		if (mDontHideActionButton) {
			mUserListAdapter.mDontHideActionButton = true;
		}
		mUserListView.setAdapter(mUserListAdapter);

		if (mDatastore.getLong("nue_select_all_contacts", 0L) == 1L) {

			if (mSelectAllFacebook != null && mSelectAllFacebook.getVisibility() == View.VISIBLE) {
				mUserListAdapter.selectAllFriendsByType(2, true);
				mSelectAllFacebook.setSelected(true);
				mSelectAllFacebook.setText(R.string.unselect_all);
			}

			if (mSelectAllContacts != null && mSelectAllContacts.getVisibility() == View.VISIBLE) {
				mUserListAdapter.selectAllFriendsByType(3, true);
				mSelectAllContacts.setSelected(true);
				mSelectAllContacts.setText(R.string.unselect_all);
			}
		}

	}

	@Override
	public void onPause () {
		// Cancels any loading or sending dialog so it does not outlive the paused screen.
		super.onPause();
		if (mProgressDialog != null)
			mProgressDialog.cancel();
	}

	@Override
	public void afterTextChanged (Editable statusText) {
		mCurrentFilter = statusText.toString();
		if (mCurrentFilter == null) mCurrentFilter= "";
		// Before the lists have loaded, the load's onPostExecute applies the filter.
		if (!isFirstTime) constructCacheUser();
	}

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count) {}

	/**
	 * Scans the whole cache, not the filtered view, so checked users hidden by the current search
	 * are still invited; returns an empty list before loading.
	 */
	private ArrayList<User> getSelectedUsers () {
		ArrayList<User> users = new ArrayList<User>();
		if (mCachedUsers != null) {
			for (int i = 0; i < mCachedUsers.size(); i++) {
				User user = mCachedUsers.get(i);
				if (user.checked) {
					users.add(user);
				}
			}
			return users;
		}
		return users;
	}

	/**
	 * True until the first merge; it gates the one-time merge and the search listener's refilter.
	 */
	private boolean isFirstTime = true;

	/**
	 * The first call merges, sorts and, in the new-user flow, adjusts rows. Every call filters the
	 * cache into mCurrentUsers, clears mUsers, refills the list and records whether a filter is
	 * active.
	 */
	public ArrayList<User> constructCacheUser () {
		ArrayList<User> temp = new ArrayList<>();
		if (isFirstTime) {
			mCachedUsers = new ArrayList<>();
			mCachedUsers.addAll(facebookUsers);
			mCachedUsers.addAll(telnelioUsers);
			mCachedUsers.addAll(contactUsers);
			// Sorting uses the User natural ordering, so Facebook, TelneLio and contact entries end
			// up interleaved rather than grouped by source.
			Collections.sort(mCachedUsers);

			isFirstTime = false;

			if (mIsNUE) {
				// An empty merge in the new-user flow jumps to the start point. Otherwise only the
				// first empty source is checked: Facebook, then contacts. One row at most is
				// hidden.
				if(mCachedUsers.size() == 0) {
					AppStartPoint.launchAppStartPoint(mContext, true);
				} else if(facebookUsers.size() == 0){
					//there is no facebook
					RelativeLayout facebookRow = (RelativeLayout) getActivity().findViewById(R.id.row_facebook);
					facebookRow.setVisibility(View.GONE);

				} else if (contactUsers.size() == 0){
					//there is no contact
					RelativeLayout contactsRow = (RelativeLayout) getActivity().findViewById(R.id.row_contacts);
					contactsRow.setVisibility(View.GONE);
				}
			}

		}
		temp.addAll(filterUsers(mCachedUsers));
		mCurrentUsers = temp.toArray(new User[temp.size()]);
		// The list is rebuilt from the cache each time, so it replaces the shown one.
		mUsers = null;
		fillUserList(mCurrentUsers);
		mFiltering = !Strings.isNullOrEmpty(mCurrentFilter);
		return temp;
	}

	/**
	 * An empty filter returns the same list instance and hides the reset control. Otherwise it
	 * matches a case-insensitive substring of fullName with English lowercasing; null users or
	 * names are logged and skipped. Example: filter "ANN" keeps "Joanna Smith".
	 */
	protected ArrayList<User> filterUsers (ArrayList<User> temp) {
		ArrayList<User> users = new ArrayList<>();

		if (Strings.isNullOrEmpty(mCurrentFilter)) {
			users = temp;
			mResetView.setVisibility(View.INVISIBLE);
		} else {
			mResetView.setVisibility(View.VISIBLE);
			if (temp != null) {
				for (int i = 0; i < temp.size(); i++) {
					User user = temp.get(i);

					if (user == null) {
						Crashlytics.log("user is null");
						continue;
					}
					if (user.fullName == null) {
						Crashlytics.log("this user:"+user.id+" has no full username");
						continue;
					}
					if (user.fullName.toLowerCase(Locale.ENGLISH).contains(mCurrentFilter.toLowerCase(Locale.ENGLISH))) {
						users.add(user);
					}
				}
			}
		}
		return users;
	}

	/**
	 * Replaces the contacts list each time, so repeated loads do not duplicate entries.
	 */
	private void loadAllContacts () {
		contactUsers = new ArrayList<>();
		contactUsers.addAll(MyContacts.getAll(mContext));
	}

	private void loadTelnelioFriends () {
		// An empty list comes back if the database was locked.
		telnelioUsers = getPeopleIFollow();
	}

	/**
	 * Runs on the background thread. With an open session it fetches and stores the friends' JSON;
	 * without one it uses the last stored copy. If neither exists the list stays empty.
	 */
	private void loadFacebookFriends() {
		facebookUsers = new ArrayList<>();
		// An open Facebook session stores the friends first (this runs off the UI thread)
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			GraphObject friends = Request.newMyFriendsRequest(session, null).executeAndWait().getGraphObject();
			if (friends != null && friends.getInnerJSONObject().has("data")) {
				mDatastore.put("facebook_friends", friends.getInnerJSONObject().optJSONArray("data").toString());
			}
		}
		String fbu = mDatastore.getString("facebook_friends");
		if(fbu != null) {
			// Each entry with a non-empty name becomes a type 2 user whose id is kept as a double
			// and turned back into a string when invited.
			FacebookUser[] fbUsers = Util.gson.fromJson(fbu,
					FacebookUser[].class);

			for (int i = 0; i < fbUsers.length; i++) {
				if (!Strings.isNullOrEmpty(fbUsers[i].name)) {
					User user = new User();
					// Type 1 is TelneLio, type 2 Facebook and type 3 address book.
					// inviteSelectedUsers switches on these same values.
					user.userType = 2; //Facebook
					user.fbUid = Double.parseDouble(fbUsers[i].id);
					user.fullName = fbUsers[i].name;
					user.profilePicSmall = "https://graph.facebook.com/" + fbUsers[i].id + "/picture?type=square";
					// Hidden until the Facebook select button reveals type 2 users.
					if (mIsNUE)
						user.visible = false;
					facebookUsers.add(user);
				}
			}
		}
	}

	@Override
	public void onResetClick (View v) {
		mEditView.setText("");
	}

	@Override
	public void onActionClick (View v) {
		inviteSelectedUsers();
	}


	/**
	 * Also reached with a null view after invites are sent or when nothing was selected. The
	 * new-user flow first opens the start point, then the activity closes.
	 */
	@Override
	public void onBackClick (View v) {

		//go to landing page if user is in the NUE flow
		if (mIsNUE)
			AppStartPoint.launchAppStartPoint(mContext, true);


		if (getActivity() != null)
			getActivity().finish();
		// After a video invite that leads to a search, this flags the feed to scroll to its top.
		if (mSearchVideoAfterInvite && mHkey != null) {
			mDatastore.put("jump_to_top_of_feed", true);
			getActivity().finish();
		}
	}

	@Override
	public void loadMoreUsers () {
		switch (mCurrentAction) {
			case VIDEO_INVITE_JC_ONLY:
			case VIDEO_INVITE_JC_FB_ADDRESSBOOK: {
				mTitleView.setText(R.string.invite_costars);
				new LoadContacts().execute(mCurrentAction);
				break;
			}
			case GENERAL_INVITE: {
				mTitleView.setText(mIsNUE ? R.string.friends : R.string.invite_friends);
				
				new LoadContacts().execute(mCurrentAction);
				break;
			}
		}
	}

	/**
	 * doInBackground ignores its parameter and reads mCurrentAction. App-only loads followed
	 * users; the combined action loads all three sources; the general invite loads contacts, plus
	 * Facebook in the new-user flow.
	 */
	private class LoadContacts extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			if (mCurrentAction == VIDEO_INVITE_JC_ONLY) {
				loadTelnelioFriends();
			} else if (mCurrentAction == VIDEO_INVITE_JC_FB_ADDRESSBOOK) {
				loadTelnelioFriends();
				loadAllContacts();
				loadFacebookFriends();
			} else if (mCurrentAction == GENERAL_INVITE) {
				loadAllContacts();
				if (mIsNUE) {
					loadFacebookFriends();
				}


			}
			return null;
		}

		@Override
		protected void onPostExecute (Void result) {
			if (mProgressDialog != null)
				mProgressDialog.cancel();

			// Runs on the UI thread, so the merge and list refill can touch views.
			constructCacheUser();
		}
	}

	/**
	 * Reached only from a success result. It shows the toast unless a Facebook dialog was used,
	 * then leaves through onBackClick.
	 */
	private void onInvitesResultReceived (int resultCode, Bundle resultData) {
		if (mProgressDialog != null)
			mProgressDialog.cancel();
		
		if (mToastAfterInviteResult) {
			Util.toast(getActivity(), R.string.message_sent);
		}
		onBackClick(null);
	}

	@Override
	public void onDestroy () {
		// Detaching the receiver keeps late service results from reaching a destroyed fragment.
		super.onDestroy();
		if (mInvitesResultReceiver != null) {
			mInvitesResultReceiver.setReceiver(null);
			mInvitesResultReceiver = null;
		}
	}

	/**
	 * Builds type 1 users from cursor columns 0, 1, 4 and 7: id, username, full name and small
	 * picture.
	 */
	private ArrayList<User> getPeopleIFollow () {
		ArrayList<User> users = new ArrayList<User>();
		User user = new User();
		Cursor cursor;
		
		
		//Give up on this screen if the database is locked
		try {
			// A locked database ends the screen with a toast and returns an empty list. This runs
			// from the background task, so the screen is ended on the UI thread.
			cursor = UserProvider.getUsersFollowedBy(mContext, this.mAppUserId);
		}catch(SQLiteDatabaseLockedException e) {
			Crashlytics.log(e.toString());
			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,"Something stopped working. Please try again.", Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			});
			return users;
		}

		// In a do-while, continue jumps to the moveToNext test, so a nameless row is skipped
		// without ending the loop.
		if (cursor.moveToFirst()) do {
			user = new User();
			user.userType = 1;
			user.id = cursor.getLong(0);
			user.username = cursor.getString(1);
			user.fullName = cursor.getString(4);
			//if there is no full name
			//skip the current user
			if (Strings.isNullOrEmpty(user.fullName))
				continue;
			
			user.profilePicSmall = cursor.getString(7);
			users.add(user);
		} while (cursor.moveToNext());
		cursor.close();
		return users;
	}

	/**
	 * Adds the tracking parameters with "&" if the URL already has a query, otherwise with "?",
	 * then URL-encodes the whole string. Example: an invite URL with no query and user 42 gets
	 * "?mtclk=fbinv&inviter_id=42". If encoding throws, url stays null.
	 */
	private class FbData {
		String url;

		public FbData (String inviteUrl, long userid) {
			String url;
			if (inviteUrl.contains("?")) {
				url = inviteUrl + "&mtclk=fbinv&inviter_id=" + userid;
			} else {
				url = inviteUrl + "?mtclk=fbinv&inviter_id=" + userid;
			}
			try {
				this.url = URLEncoder.encode(url, "utf-8");
			} catch (Exception e) {}
		}
	}

	/**
	 * The field initializers run before the constructor body, so data is built from mInviteUrl and
	 * mAppUserId first. to is set only for video invites.
	 */
	private class FbRequestData {
		String message;
		String title;
		String notificationText;
		String to;
		FbData fbData = new FbData(mInviteUrl, mAppUserId);
		String data = "url=" + fbData.url;

		public FbRequestData (String to) {
			if (mCurrentAction == GENERAL_INVITE) {
				this.message = getResources().getString(R.string.fb_general_invite);
				this.title = getResources().getString(R.string.fb_general_title);
				this.notificationText = getResources().getString(R.string.fb_general_invite);
			} else {
				this.message = getResources().getString(R.string.fb_video_invite) + " " + mVideoTitle;
				this.title = getResources().getString(R.string.fb_video_invite);
				this.to = to;
				this.notificationText = getResources().getString(R.string.fb_video_invite) + " " + mVideoTitle;
			}
		}
	}

	private class FbRequests {
		ArrayList<String> users = new ArrayList<String>();
	}

	/**
	 * invite_type 4 selects the video SMS template in sendInvites; any other value selects the
	 * general one.
	 */
	private class SmsInvites {
		ArrayList<String> numbers = new ArrayList<String>();
		public int invite_type;
	}

	/**
	 * Serialized by Gson, so field names become the JSON keys sent to InvitesService.
	 */
	public class JcInvites {
		public JcInvites(String hkey, int actionSource) {
			this.hkey = hkey;
			this.action_source = actionSource;
		}
		public String hkey;
		public JcInvited[] contacts;
		public int action_source;
	}

	/**
	 * One record per invited entry; only the fields for that entry's source are filled.
	 */
	public class JcInvited {
		public int invite_type;
		public String name;
		public String user_id;
		public String phone;
		public boolean sms_sent;
		public String fb_uid;
		public boolean fb_sent;
		public String email;
	}

	/**
	 * Compared with mCurrentAction and with the "action" value in a service result.
	 */
	private final static int VIDEO_INVITE_JC_ONLY = 3003;
	private final static int GENERAL_INVITE = 3004;
	private final static int VIDEO_INVITE_JC_FB_ADDRESSBOOK = 3008;
	private boolean fbRequestHasBeenSent = false;

	/**
	 * With no selection it just leaves the screen. Each record gets invite_type 0 for a general
	 * invite and 1 otherwise. An address-book user yields one record per phone number plus one
	 * record holding all emails joined by commas. Example: two numbers and two emails give three
	 * records and two SMS numbers.
	 */
	private void inviteSelectedUsers() {
		ArrayList<JcInvited> invitedList = new ArrayList<JcInvited>();
		ArrayList<User> selectedUsers = getSelectedUsers();

		if (selectedUsers.size() == 0) {
			onBackClick(null);
			return;
		}

		// The records are tagged with the current hkey and action source 1.
		JcInvites jcInvites = new JcInvites(mHkey, 1);
		FbRequests fbRequests = new FbRequests();
		SmsInvites smsInvites = new SmsInvites();

		if (mCurrentAction == GENERAL_INVITE) {
			smsInvites.invite_type = 0;
		} else {
			smsInvites.invite_type = 4;
		}

		for (int i = 0; i < selectedUsers.size(); i++) {
			User user = selectedUsers.get(i);
			switch (user.userType) {
				case 1:
					JcInvited invited = new JcInvited();
					invited.name = user.fullName;
					invited.user_id = Long.toString(user.id);
					if (mCurrentAction == GENERAL_INVITE) {
						invited.invite_type = 0;
					} else {
						invited.invite_type = 1;
					}
					invitedList.add(invited);
					break;
				case 2:
					invited = new JcInvited();
					invited.name = user.fullName;
					invited.fb_uid = Util.doubleToString(user.fbUid);
					fbRequests.users.add(Util.doubleToString(user.fbUid));
					if (mCurrentAction == GENERAL_INVITE) {
						invited.invite_type = 0;
					} else {
						invited.invite_type = 1;
					}
					invitedList.add(invited);
					break;
				case 3:
					if (user.addressBookPhoneNumbers != null) {
						smsInvites.numbers.addAll(user.addressBookPhoneNumbers);
						for (String number : user.addressBookPhoneNumbers) {
							invited = new JcInvited();
							invited.name = user.fullName;
							invited.phone = number;
							invited.sms_sent = true;
							if (mCurrentAction == GENERAL_INVITE) {
								invited.invite_type = 0;
							} else {
								invited.invite_type = 1;
							}
							invitedList.add(invited);
						}
					}
					if (user.addressBookEmails != null) {
						invited = new JcInvited();
						invited.name = user.fullName;
						invited.email = TextUtils.join(",", user.addressBookEmails);
						invited.sms_sent = true;
						if (mCurrentAction == GENERAL_INVITE) {
							invited.invite_type = 0;
						} else {
							invited.invite_type = 1;
						}
						invitedList.add(invited);
					}
					break;
			}
		}
		jcInvites.contacts = invitedList.toArray(new JcInvited[invitedList.size()]);
		sendInvites(jcInvites, fbRequests, smsInvites);
	}

	/**
	 * Texts every number from the device first, one message each; the video link uses the last
	 * path component of the invite URL. Records become JSON only if there are any. With Facebook
	 * ids, the dialog runs first and its completion sends the JSON or closes. Otherwise a progress
	 * dialog shows while the service is called.
	 */
	private void sendInvites (final JcInvites j, FbRequests f, SmsInvites s) {
		Util.log(s, "SmsInvites");
		//Send SMS
		int lens = s.numbers.size();
		if (lens > 0) {
			String sms_body;
			if (s.invite_type == 4) {
				String token = Util.lastPathComponent(mInviteUrl);
				String inviteUrl = "http://app-links.example/l/vi/" + mAppUserId + "/" + token;
				sms_body = getResources().getString(R.string.sms_co_star) + " " + inviteUrl;
			} else {
				String inviteUrl = "http://app-links.example/l/gi/" + mAppUserId;
				sms_body = getResources().getString(R.string.sms_follow) + " " + inviteUrl;
			}
			for (int i = 0; i < lens; i++) {
				MyContacts.sendSMS(s.numbers.get(i), sms_body);
			}
		}

		//SEND JSON
		String invitesJson = j.contacts.length > 0 ? Util.gson.toJson(j) : null;

		int lenf = f.users.size();
		if (lenf > 0) {
			mToastAfterInviteResult = false;

			// All Facebook ids go into one comma-separated recipient string.
			FbRequestData data = new FbRequestData(Joiner.on(",").join(f.users.toArray(new String[f.users.size()])));

			sendFacebookRequest(data, new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// Runs whether or not the dialog reported an error.
					if (invitesJson != null) {
						new InvitesService.Builder(mContext, mInvitesResultReceiver)
								.inviteCostars(invitesJson);
					} else {
						onBackClick(null);
					}
				}
			});
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}

			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.sending_message));
			mProgressDialog.show();
			new InvitesService.Builder(mContext, mInvitesResultReceiver)
					.inviteCostars(invitesJson);
		}
	}

	/**
	 * Content type 1 is the general invite; type 2 is the video invite with its title. Recipients
	 * come from data.to.
	 */
	private void sendFacebookRequest(FbRequestData data, final WebDialog.OnCompleteListener onCompleteListener) {
		facebookInviter = new FacebookInviter(mContext, mInviteUrl, mAppUserId);

		if (mCurrentAction == GENERAL_INVITE) {
			facebookInviter.setContent(1);
		} else {
			facebookInviter.setVideoTitle(mVideoTitle);
			facebookInviter.setContent(2);
		}

		facebookInviter.setTo(data.to);
		facebookInviter.setData();

		facebookInviter.sendRequest(getActivity(), new Handler(), onCompleteListener);
	}


	//Handle Receiver
	@Override
	public void onReceiveResult (int requestCode, int resultCode, Bundle resultData) {
		// A 200 result with one of the three action codes closes through onInvitesResultReceived;
		// a 200 with any other action only dismisses the dialog. Every other code shows a failure
		// toast and stays on the screen.
		if (mProgressDialog != null)
			mProgressDialog.cancel();
		switch (resultCode) {
			case 200: {
				int action = resultData.getInt("action");
				switch (action) {
					case VIDEO_INVITE_JC_ONLY:
					case GENERAL_INVITE:
					case VIDEO_INVITE_JC_FB_ADDRESSBOOK: {
						onInvitesResultReceived(resultCode, resultData);
						break;
					}
				}
				break;
			}

			default: {
				Util.toast(getActivity(), R.string.operation_failed);
				break;
			}
		}
	}
}
