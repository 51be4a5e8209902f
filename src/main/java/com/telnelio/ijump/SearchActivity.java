package com.telnelio.ijump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telnelio.ijump.fragment.SearchFeedFragment;
import com.telnelio.ijump.fragment.UserListSearchFragment;

/**
 * Search results. SearchFeedFragment shows the videos of a category (type 1 or 2, the query being
 * the JSON array [name, url]), a keyword (6), a hashtag (7) or a single video (8 by hkey, 9 by
 * invite token); both fragments read "query" and "type". A keyword typed in the header searches
 * videos and, on the People tab, users (UserListSearchFragment).
 */
public class SearchActivity extends TelnelioFragmentActivity {
	private static final int TYPE_KEYWORD = 6;
	private static final int TYPE_HKEY = 8;
	private static final int TYPE_INVITE = 9;
	private static final String TAG_VIDEOS = "videos";
	private static final String TAG_PEOPLE = "people";
	private static final String STATE_KEYWORDS = "keywords";

	/**
	 * Set by SearchFeedFragment each time its results are loaded.
	 */
	public boolean noVideosResults;

	private EditText mKeywordsView;
	private View mSearchButtons;
	private TextView mVideoSearchView;
	private TextView mPeopleSearchView;
	private View mSearchButtonLayout;
	private TextView mKeywordsPreview;
	private View mNoResultsView;
	// The keyword last searched; null while the screen still shows what it was started with.
	private String mKeywords;

	public static void start(Context context, String query, int type) {
		Intent intent = new Intent(context.getApplicationContext(), SearchActivity.class);
		intent.putExtra("query", query);
		intent.putExtra("type", type);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		int type = getIntent().getIntExtra("type", 0);
		String query = getIntent().getStringExtra("query");

		mKeywordsView = (EditText) findViewById(R.id.search_keywords_editbox);
		mSearchButtons = findViewById(R.id.search_buttons);
		mVideoSearchView = (TextView) findViewById(R.id.video_search);
		mPeopleSearchView = (TextView) findViewById(R.id.people_search);
		mSearchButtonLayout = findViewById(R.id.search_button_layout);
		mKeywordsPreview = (TextView) findViewById(R.id.search_keywords_preview);
		mNoResultsView = findViewById(R.id.no_results);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, SearchFeedFragment.newInstance(type, query), TAG_VIDEOS)
					.commit();
		} else {
			mKeywords = savedInstanceState.getString(STATE_KEYWORDS);
		}

		findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeywordsView.length() > 0) {
					mKeywordsView.setText("");
				} else {
					finish();
				}
			}
		});

		// A single video has nothing to search from.
		if (type == TYPE_HKEY || type == TYPE_INVITE) {
			mKeywordsView.setVisibility(View.GONE);
			return;
		}
		if (type == TYPE_KEYWORD) {
			// The box shows the keyword, so the title would repeat it.
			findViewById(R.id.header_title).setVisibility(View.GONE);
			if (mKeywords == null) {
				mKeywords = query;
			}
		}
		if (mKeywords != null) {
			mKeywordsView.setText(mKeywords);
			mSearchButtons.setVisibility(View.VISIBLE);
		}
		markTab(isShowingPeople());

		mKeywordsView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Offers "Search for ..." for a keyword that is not the one shown.
				String keywords = s.toString().trim();
				if (keywords.isEmpty() || keywords.equals(mKeywords)) {
					mSearchButtonLayout.setVisibility(View.GONE);
				} else {
					mKeywordsPreview.setText(getString(R.string.search_for_k, keywords));
					mSearchButtonLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		mKeywordsView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search(v.getText().toString());
					return true;
				}
				return false;
			}
		});
		mSearchButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(mKeywordsView.getText().toString());
			}
		});
		mVideoSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPeople(false);
			}
		});
		mPeopleSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPeople(true);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEYWORDS, mKeywords);
	}

	/**
	 * Shows the no-results line when the videos are showing and none were found.
	 */
	public void showNoResultsMessage() {
		mNoResultsView.setVisibility(noVideosResults && !isShowingPeople() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called by UserListSearchFragment when a page of people has been listed.
	 */
	public void refreshUserList() {
		UserListSearchFragment people =
				(UserListSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_PEOPLE);
		if (people == null || people.isHidden()) {
			return;
		}
		boolean empty = people.mUserListAdapter == null || people.mUserListAdapter.getCount() == 0;
		mNoResultsView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private void search(String keywords) {
		keywords = keywords.trim();
		if (keywords.isEmpty()) {
			return;
		}
		mKeywords = keywords;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mKeywordsView.getWindowToken(), 0);
		mSearchButtonLayout.setVisibility(View.GONE);
		mSearchButtons.setVisibility(View.VISIBLE);
		mNoResultsView.setVisibility(View.GONE);

		// Both lists follow the keyword, so switching tabs shows the same search.
		FragmentManager fm = getSupportFragmentManager();
		SearchFeedFragment videos = (SearchFeedFragment) fm.findFragmentByTag(TAG_VIDEOS);
		if (videos != null) {
			videos.changeKeywords(keywords);
		}
		UserListSearchFragment people = (UserListSearchFragment) fm.findFragmentByTag(TAG_PEOPLE);
		if (people != null) {
			people.changeKeywords(keywords);
		}
	}

	private void showPeople(boolean showPeople) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment videos = fm.findFragmentByTag(TAG_VIDEOS);
		Fragment people = fm.findFragmentByTag(TAG_PEOPLE);
		boolean listed = people != null;
		FragmentTransaction ft = fm.beginTransaction();
		if (showPeople) {
			ft.hide(videos);
			if (!listed) {
				Bundle args = new Bundle();
				args.putString("query", mKeywords);
				// This screen's header stands for the list's own.
				args.putBoolean("hide_header", true);
				args.putBoolean("hide_back_button", true);
				people = new UserListSearchFragment();
				people.setArguments(args);
				ft.add(R.id.fragment_container, people, TAG_PEOPLE);
			} else {
				ft.show(people);
			}
		} else {
			if (people != null) {
				ft.hide(people);
			}
			ft.show(videos);
		}
		ft.commit();
		fm.executePendingTransactions();
		markTab(showPeople);
		if (!showPeople) {
			showNoResultsMessage();
		} else if (listed) {
			refreshUserList();
		} else {
			// A new list says whether it found anyone once its first page arrives.
			mNoResultsView.setVisibility(View.GONE);
		}
	}

	private boolean isShowingPeople() {
		Fragment people = getSupportFragmentManager().findFragmentByTag(TAG_PEOPLE);
		return people != null && !people.isHidden();
	}

	private void markTab(boolean people) {
		mVideoSearchView.setTextColor(Util.getColor(this, people ? R.color.almostblack : R.color.jc_teal));
		mPeopleSearchView.setTextColor(Util.getColor(this, people ? R.color.jc_teal : R.color.almostblack));
	}
}
