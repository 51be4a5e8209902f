/*
 * Shows the comments of one video and lets the user post, delete or flag them. A CursorLoader
 * reads the video's row from VideoProvider, which supplies the owner's description and starts a
 * chain of paged fetches through CommentService; pages are appended to mCommentList until a
 * response has no paging key, and only then is the adapter built on a reversed view of that list.
 * Results of every service call return through onReceiveResult, keyed by the request code given to
 * each ServiceResultReceiver. Posts and deletes write the new comment count and the last four rows
 * back to the video row and set a Datastore flag.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.telnelio.ijump.CommentActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.LinkEnabledTextView;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.TextLinkClickListener;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.Comment;
import com.telnelio.ijump.model.CommentCompact;
import com.telnelio.ijump.model.LinkOptions;
import com.telnelio.ijump.model.LocalComment;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.response.CommentResponse;
import com.telnelio.ijump.provider.VideoProvider;
import com.telnelio.ijump.service.CommentService;
import com.telnelio.ijump.service.FlagService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.MenuDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

@SuppressWarnings("deprecation")
public class CommentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceResultReceiver.IReceiver {
    /**
     * Column indices into sVideoProjection; each constant must match the position of its column
     * name there, so reordering either one breaks every cursor read in prepareCommentFeed.
     */
    public static final int VIDEO_IDX_ID = 0;
    public static final int VIDEO_IDX_OWNER_ID = 1;
    public static final int VIDEO_IDX_OWNER_FULL_NAME = 2;
    public static final int VIDEO_IDX_PLAY_URL = 3;
    public static final int VIDEO_IDX_PLAY_LOWQ_URL = 4;
    public static final int VIDEO_IDX_TOTAL_COMMENTS = 5;
    public static final int VIDEO_IDX_HKEY = 6;
    public static final int VIDEO_IDX_PAGING_KEY = 7;
    public static final int VIDEO_IDX_DESCRIPTION_RAW = 8;
    public static final int VIDEO_IDX_OWNER_USERNAME = 9;
    public static final int VIDEO_IDX_OWNER_PROFILE_PIC_SMALL = 10;
    private ListView mCommentsListView;
    /**
     * Set when a page fetch is sent and cleared when its result arrives, so loadMore never has two
     * fetches in flight and onCommentResult can tell whether a pending fetch will build the list.
     */
    private boolean mIsLoadingInBackground = false;
    private Activity mActivity;
    public static final String[] sVideoProjection = {
            "_id",
            "owner_id",
            "owner_full_name",
            "play_url",
            "play_lowq_url",
            "total_comments",
            "hkey",
            "paging_key",
            "description_raw",
            "owner_username",
            "owner_profile_pic_small"
    };
    private static final int LOADER_VIDEO = 1;
    private final PrettyTime mPrettyTime = new PrettyTime();
    /**
     * Holds the comments in fetch order with the description appended last. mReverseComments is a
     * Guava reversed view of it, so reads, sets, adds and removes through the view act on this
     * same list.
     */
    private ArrayList<LocalComment> mCommentList = new ArrayList<LocalComment>();
    private List<LocalComment> mReverseComments = Lists.reverse(mCommentList);
    private CommentsDetailAdapter mCommentAdapter;
    private ServiceResultReceiver mCommentsResultReceiver;
    private ServiceResultReceiver mLikeResultReceiver;
    private ServiceResultReceiver mCommentResultReceiver;
    private ServiceResultReceiver mCommentFlagReceiver;
    private ServiceResultReceiver mCommentDeleteReceiver;
    private Context mContext;
    /**
     * Paging key from the latest list response; loadMore sends it back to get the following page,
     * and an empty key ends the chain.
     */
    private String mPagingKey;
    private String mHkey;
    private long mVideoOwnerId;
    private LocalComment mDescription;
    private EditText mEditText;
    private Datastore mDatastore;
    /**
     * Measured height of the first row ever bound, used as the minimum height per row when the
     * list height is computed.
     */
    private int mFirstRowHeight = 0;
    private Button mNewComment;
    /**
     * Flagged comment ids as decimal strings, kept both as an array for saving to the Datastore
     * and as a map for fast lookup while rows are bound.
     */
    private String[] flaggedComments = {};
    private Map<Long, Boolean> flaggedCommentsMap = new HashMap<Long, Boolean>();
    /**
     * Makes the loader's first delivery the only one that starts the feed, because later cursor
     * updates would otherwise add the description and fetch all pages again.
     */
    private boolean headerViewIsPopulated = false;
    private ImageView spinner;
    /**
     * Copy of the start_keyboard extra; only a non-empty value other than "no" keeps the keyboard
     * open after a page loads.
     */
    private String mShowKeyboard;
    private long mAppUserId;
    /**
     * True from the moment a post is sent until shortly after its result, so repeated taps on the
     * post button do not create duplicate comments.
     */
    private boolean mSavingComment;
    private int mVideoAge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatastore = TelneLioApplication.getApplication().getDatastore();
        // Current user's id, compared with the video owner and each comment author to decide
        // whether a row offers delete or flag.
        mAppUserId = TelneLioApplication.getApplication().getUserId_2();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout's own root layout parameters are not applied from
        // a container.
        return inflater.inflate(R.layout.fragment_comments, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((CommentActivity) mActivity).mCommentFragment = this;
        // Each receiver carries its own request code back to onReceiveResult: 4000 list pages,
        // 4002 likes, 4003 new comment, 4007 flag, 4008 delete.
        mCommentsResultReceiver = new ServiceResultReceiver(new Handler(), this, 4000);
        mLikeResultReceiver = new ServiceResultReceiver(new Handler(), this, 4002);
        mCommentResultReceiver = new ServiceResultReceiver(new Handler(), this, 4003);
        mCommentFlagReceiver = new ServiceResultReceiver(new Handler(), this, 4007);
        mCommentDeleteReceiver = new ServiceResultReceiver(new Handler(), this, 4008);
        mCommentsListView = (ListView) Util.findView(getView(), R.id.comments_to_video);
        Bundle args = mActivity.getIntent().getExtras();
        // The activity must be started with extras holding "hkey" and "owner_id"; a missing bundle
        // or hkey throws here before any view is set up.
        Preconditions.checkNotNull(args);
        mHkey = args.getString("hkey");
        mVideoOwnerId = args.getLong("owner_id");

        Preconditions.checkNotNull(mHkey);
        Preconditions.checkNotNull(mVideoOwnerId);
        mEditText = (EditText) Util.findView(getView(), R.id.edit_comment);

        // Flagged ids are saved as one string joined with ':', for example "12:40:57", which is
        // split back into the array and map here.
        String flaggedCommentsStr = mDatastore.getString("flagged_comments");
        if (!Strings.isNullOrEmpty(flaggedCommentsStr)) {
            flaggedComments = flaggedCommentsStr.split(":");
            for (int i = 0; i < flaggedComments.length; i++) {
                // Each part must be a decimal number; a non-numeric part makes parseLong throw.
                flaggedCommentsMap.put(Long.parseLong(flaggedComments[i]), true);
            }
        }
        mShowKeyboard = args.getString("start_keyboard");
        spinner = (ImageView) Util.findView(getView(), R.id.spinner);
        mNewComment = (Button) Util.findView(getView(), R.id.new_comment);
        // The video key is stored on the button so the click listener reads it from the view it
        // receives.
        mNewComment.setTag(R.string.tag_hkey, mHkey);
        mNewComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Taps are ignored while a post is pending.
                if (!mSavingComment) {
                    String hkey = v.getTag(R.string.tag_hkey).toString();
                    String message = mEditText.getText().toString().trim();
                    // A message that is only whitespace counts as empty after trim; the box is
                    // cleared and a toast is shown instead of posting.
                    if (Strings.isNullOrEmpty(message)) {
                        mEditText.setText("");
                        Util.toast((Activity) mContext, R.string.your_comment_is_empty);
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        mSavingComment = true;
                        CommentService.createComment(mActivity, hkey, message, mCommentResultReceiver);
                    }
                }
            }
        });

        // The loader delivers the video row to onLoadFinished, which is where the comment feed
        // starts.
        getLoaderManager().initLoader(LOADER_VIDEO, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is detached from this fragment before being dropped, so a service result
        // arriving after destruction reaches no dead views.
        if (mCommentsResultReceiver != null) {

            mCommentsResultReceiver.setReceiver(null);
            mCommentsResultReceiver = null;
        }
        if (mCommentResultReceiver != null) {

            mCommentResultReceiver.setReceiver(null);
            mCommentResultReceiver = null;
        }
        if (mLikeResultReceiver != null) {

            mLikeResultReceiver.setReceiver(null);
            mLikeResultReceiver = null;
        }


        if (mCommentDeleteReceiver != null) {

            mCommentDeleteReceiver.setReceiver(null);
            mCommentDeleteReceiver = null;
        }
        if (mCommentFlagReceiver != null) {

            mCommentFlagReceiver.setReceiver(null);
            mCommentFlagReceiver = null;
        }

    }

    /**
     * Requests the page after mPagingKey; a null key on the first call asks CommentService for the
     * first page. The call is skipped while a fetch is already in flight.
     */
    private void loadMore() {
        //check if we are not loading already
        if (!mIsLoadingInBackground) {

            CommentService.fetchCommentList(getActivity(), mHkey, mPagingKey, mCommentsResultReceiver);
            mIsLoadingInBackground = true;
        }
    }

    /**
     * Builds the description row from the video cursor and then starts fetching comments. Any
     * exception, including a cursor with no rows, is only logged, so in that case no fetch starts
     * and the list is never shown.
     */
    public void prepareCommentFeed(Cursor cursor) {
        try {
            Preconditions.checkNotNull(cursor);
            Preconditions.checkArgument(cursor.moveToFirst(), "No rows found in cursor " + cursor.toString());
            String description = cursor.getString(VIDEO_IDX_DESCRIPTION_RAW);
            if (description != null && description.length() > 0) {
                mDescription = new LocalComment();
                mDescription.username = cursor.getString(VIDEO_IDX_OWNER_USERNAME);
                mDescription.userid = cursor.getLong(VIDEO_IDX_OWNER_ID);
                mDescription.fullName = cursor.getString(VIDEO_IDX_OWNER_FULL_NAME);
                mDescription.smallPic = cursor.getString(VIDEO_IDX_OWNER_PROFILE_PIC_SMALL);
                // The description is built like a comment row, with the owner as author, so the
                // adapter can show it without a separate layout.
                mDescription.filter = "";
                mDescription.alterText = description;
                mDescription.linkColor = getResources().getColor(R.color.jc_teal);
                mDescription.what = 3;
                // A like count of -1 marks this row as the description; the adapter shows no time
                // for it and aligns the name right.
                mDescription.totLikes = -1;
            }

            // Runs whether or not a description exists, so a video without one still loads its
            // comments.
            loadMore();
        } catch (Exception e) {
            Util.log("e");
        }
    }

    /**
     * Converts one page of server comments into rows appended to mCommentList, then either asks
     * for the next page or, on the last page, shows the list. Nothing is displayed until every
     * page has arrived.
     */
    public void continueCommentFeed(List<Comment> commentList, String pagingKey) {

        for (int i = 0; i < commentList.size(); i++) {
            Comment comment = commentList.get(i);
            LocalComment latestComment = new LocalComment();
            latestComment.filter = "";
            latestComment.createdTs = comment.createdTs;
            latestComment.id = comment.id;
            latestComment.fullName = comment.user.fullName;
            latestComment.smallPic = comment.user.profilePicSmall;
            latestComment.alterText = comment.message;
            latestComment.linkColor = getResources().getColor(R.color.jc_teal);
            latestComment.what = 3;
            latestComment.username = comment.user.username;
            latestComment.userid = comment.user.id;

            // The video owner can delete every comment and any user can delete their own; every
            // other comment can only be flagged, never both.
            if (mAppUserId == mVideoOwnerId
                    || mAppUserId == comment.user.id) {
                latestComment.deletable = true;
            } else {
                latestComment.flagable = true;
            }
            latestComment.liked = comment.liked;
            latestComment.totLikes = comment.totalLikes;
            mCommentList.add(latestComment);
        }
        // An empty or null paging key means this was the last page.
        if (TextUtils.isEmpty(pagingKey)) {
            showList();
        } else {
            loadMore();
        }


    }

    /**
     * Builds the adapter over the full list. The description is appended after all comments, so
     * through the reversed view it becomes the first row at the top.
     */
    private void showList() {
        if (mDescription != null) {
            mCommentList.add(mDescription);
        }
        if (mCommentList != null) {
            // Rebuilds the reversed view over mCommentList; it is the same list, so row positions
            // keep matching the underlying data.
            mReverseComments = Lists.reverse(mCommentList);
        }
        mCommentAdapter = new CommentsDetailAdapter();
        mCommentsListView.setAdapter(mCommentAdapter);
        mCommentsListView.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation dialog; on yes, FlagService is started with the comment id as a string and the
     * flag receiver, whose answer comes back as request code 4007.
     */
    private MenuDialog buildFlagCommentDialog(final long commentId) {
        return MenuDialog.Builder.newYesNoAlertDialog(
                mContext,
                R.string.are_you_sure_flag_comment_title,
                R.string.are_you_sure_flag_comment_body,
                R.string.flag,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, FlagService.class);
                        intent.setData(FlagService.URI_FLAG_COMMENT);
                        intent.putExtra("comment_id", "" + commentId);
                        intent.putExtra("result_receiver", mCommentFlagReceiver);
                        mContext.startService(intent);

                    }
                },
                R.string.cancel
        );
    }

    /**
     * Confirmation dialog; on yes, CommentService deletes the comment and the row position is sent
     * along so the result can say which row to remove.
     */
    private MenuDialog buildDeleteCommentDialog(final long commentId, final int position) {
        return MenuDialog.Builder.newYesNoAlertDialog(
                mContext,
                R.string.are_you_sure_delete_comment_title,
                R.string.are_you_sure_delete_comment_body,
                R.string.delete,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentService.deleteComment(mContext, mHkey, commentId, position, mCommentDeleteReceiver);

                    }
                },
                R.string.cancel
        );
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {

        switch (requestCode) {
            case 4000:
                onCommentListResult(resultCode, resultData);
                // Runs after each page result, including pages that lead to another fetch.
                checkAndHideKeyboard();
                break;
            case 4002:
                onLikeResult(resultCode, resultData);
                break;
            case 4003:

                spinner.setVisibility(View.GONE);
                // The spinner hides at once, but the saving flag is cleared in a runnable given to
                // Util.setRunnable with 300 rather than directly here.
                Util.setRunnable(new Runnable() {

                    @Override
                    public void run() {
                        mSavingComment = false;
                    }
                }, 300);
                onCommentResult(resultCode, resultData);
                break;
            case 4007:

                onCommentFlagResult(resultCode, resultData);
                break;
            case 4008:

                onCommentDeleteResult(resultCode, resultData);
                break;
        }


    }

    /**
     * Hides the keyboard unless the activity was opened asking for it, then selects the last row
     * so the newest entries at the bottom are in view.
     */
    private void checkAndHideKeyboard() {

        if (Strings.isNullOrEmpty(mShowKeyboard) || mShowKeyboard.equals("no")) {

            Util.hideKeyboard(mContext, mEditText);
        }
        mCommentsListView.setSelection(mCommentsListView.getCount() - 1);
    }

    /**
     * Handles one page of the feed. Any code other than 200 shows a toast and stops the chain of
     * fetches, leaving the list hidden if it was not shown yet.
     */
    private void onCommentListResult(int resultCode, Bundle resultData) {
        // Cleared before handling the page, because continueCommentFeed may call loadMore again at
        // once.
        mIsLoadingInBackground = false;
        Log.d("devtag", "onCommentListResult");
        switch (resultCode) {

            case 200:

                CommentResponse commentJson = Util.gson.fromJson(resultData.getString("comment_json"),
                        CommentResponse.class);

                // A response without data is treated as the end of the feed and shows what was
                // gathered so far.
                if (commentJson.data != null) {
                    mPagingKey = commentJson.data.pagingKey;
                    continueCommentFeed(commentJson.data.comments, mPagingKey);
                } else {
                    showList();
                }
                break;
            default:
                Util.toast(getActivity(), R.string.comment_load_failed);
                break;
        }

    }

    /**
     * Toggles the liked state of the row at the returned position and stores the new total from
     * the server.
     */
    private void onLikeResult(int resultCode, Bundle resultData) {

        switch (resultCode) {

            case 200:
                int totalLikes = resultData.getInt("total_likes");
                int position = Integer.parseInt(resultData.getString("position"));
                // The position is an index into the reversed view, that is, the row number as
                // displayed, and arrives as a string.
                LocalComment comment = mReverseComments.get(position);
                comment.liked = !comment.liked;
                comment.totLikes = totalLikes;

                // Writes the row back through the reversed view; the object was already changed in
                // place.
                mReverseComments.set(position, comment);
                break;
            default:
                Util.toast(getActivity(), R.string.like_failed);
                break;
        }

    }

    /**
     * Adds the flagged id to the array, the map and the saved Datastore string, then redraws so
     * the row shows as flagged.
     */
    private void onCommentFlagResult(int resultCode, Bundle resultData) {

        switch (resultCode) {

            case 200:
                String commentId = resultData.getString("comment_id");
                // The array grows by one and the new id goes in the last slot; for example
                // ["12","40"] with "57" becomes ["12","40","57"].
                String[] flaggedCommentsTmp = new String[flaggedComments.length + 1];
                for (int i = 0; i < flaggedCommentsTmp.length; i++) {
                    if (i == flaggedCommentsTmp.length - 1) {
                        flaggedCommentsTmp[i] = commentId;
                    } else {
                        flaggedCommentsTmp[i] = flaggedComments[i];
                    }
                }
                flaggedComments = flaggedCommentsTmp;
                flaggedCommentsMap.put(Long.parseLong(commentId), true);

                // Saved with the same ':' separator that onActivityCreated splits on, so the flag
                // survives a restart.
                mDatastore.put("flagged_comments", Util.combine(flaggedComments, ":"));
                mCommentAdapter.notifyDataSetChanged();
                break;
            default:
                Util.toast(getActivity(), R.string.flag_failed);
                break;
        }

    }

    /**
     * Removes the deleted row by the position that was sent with the request, then lowers the
     * saved comment count by one.
     */
    private void onCommentDeleteResult(int resultCode, Bundle resultData) {

        switch (resultCode) {

            case 200:
                int position = resultData.getInt("position");
                // Removing through the reversed view removes the matching entry from mCommentList.
                mReverseComments.remove(position);
                saveAndNotify(-1);

                mCommentAdapter.notifyDataSetChanged();
                break;
            default:
                Util.toast(getActivity(), R.string.flag_failed);
                break;
        }

    }

    /**
     * Copies the id, time, text and author into the compact form written to the video row; picture
     * and like fields are not carried over.
     */
    public CommentCompact localToCompactComment(LocalComment localComment) {
        CommentCompact cc = new CommentCompact();
        cc.id = localComment.id;
        cc.createdTs = localComment.createdTs;
        cc.message = localComment.alterText;
        cc.user = new UserCompact();
        cc.user.id = localComment.userid;
        cc.user.fullName = localComment.fullName;
        cc.user.username = localComment.username;
        return cc;
    }

    /**
     * Adds the user's newly posted comment as the last row, clears the input and raises the saved
     * comment count by one.
     */
    private void onCommentResult(int resultCode, Bundle resultData) {

        switch (resultCode) {

            case 200:
                CommentResponse commentResponse = Util.gson.fromJson(resultData.getString("comment_json"),
                        CommentResponse.class);
                LocalComment latestComment = new LocalComment();
                Comment newComment = commentResponse.data.comment;
                latestComment.filter = "";
                latestComment.createdTs = newComment.createdTs;
                latestComment.id = newComment.id;
                latestComment.fullName = newComment.user.fullName;
                latestComment.smallPic = newComment.user.profilePicSmall;
                latestComment.alterText = newComment.message;
                latestComment.linkColor = getResources().getColor(R.color.jc_teal);
                latestComment.what = 3;
                latestComment.username = newComment.user.username;
                latestComment.userid = newComment.user.id;
                latestComment.liked = newComment.liked;
                latestComment.totLikes = newComment.totalLikes;
                // The author is always the current user, so the new row offers delete.
                latestComment.deletable = true;
                // Appending to the reversed view inserts at the front of mCommentList, which shows
                // as the bottom row.
                mReverseComments.add(latestComment);
                // If no list result has arrived and none is pending, showList builds the adapter
                // and reverses the list. A pending fetch shows the list when it finishes.
                if (mCommentAdapter == null && !mIsLoadingInBackground) {
                    showList();
                }
                if (mCommentAdapter != null) {
                    mCommentAdapter.notifyDataSetChanged();
                }
                mEditText.setText("");
                Util.hideKeyboard(mContext, mEditText);
                // Scrolls to the last index, which is the comment just added.
                mCommentsListView.smoothScrollToPosition(mReverseComments.size() - 1);

                saveAndNotify(1);
                break;
            default:
                Util.toast(getActivity(), R.string.post_failed);
                break;
        }

    }

    /**
     * Writes the video row's comment count, raised by commentsAdded (1 after a post, -1 after a
     * delete), and a JSON list of up to four comments taken from the bottom of the displayed list,
     * last row first. The Datastore flag then records that this data changed.
     */
    private void saveAndNotify(int commentsAdded) {
        LocalComment[] lc = new LocalComment[mReverseComments.size()];
        int max = 4;
        ArrayList<CommentCompact> cc = new ArrayList<CommentCompact>();
        // Walks from the last displayed row upward and keeps the first four met; with six rows,
        // indices 5, 4, 3 and 2 are kept in that order.
        for (int i = mReverseComments.size() - 1; i >= 0; i--) {
            lc[i] = mReverseComments.get(i);
            if (max > 0) {
                cc.add(localToCompactComment(lc[i]));
                max--;
            }
        }

        Uri videoUri = VideoProvider.buildVideoUri(mHkey);

        Cursor videoCursor = getActivity().getContentResolver().query(videoUri,
                new String[]{"total_comments", "last_comments_json"},
                null, null, null);
        // If the video row no longer exists nothing is updated, but the cursor is still closed and
        // the flag still set.
        if (videoCursor.moveToFirst()) {

            int totalComments = videoCursor.getInt(0);
            ContentValues videoValues = new ContentValues();
            // The count is read back from the stored row and adjusted, rather than taken from the
            // list size.
            videoValues.put("total_comments", totalComments + commentsAdded);
            videoValues.put("last_comments_json", Util.gson.toJson(cc));

            getActivity().getContentResolver().update(videoUri, videoValues, null, null);

        }
        videoCursor.close();
        mDatastore.put("notify_dataset_changed", true);
    }

    /**
     * Creates the one supported loader, a query on the video row for mHkey with sVideoProjection;
     * mHkey must already be set, which onActivityCreated does before calling initLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Preconditions.checkNotNull(mHkey);
        switch (id) {
            case LOADER_VIDEO:
                Uri videoUri = VideoProvider.buildVideoUri(mHkey);
                return new CursorLoader(
                        getActivity().getApplicationContext(),
                        videoUri,
                        sVideoProjection,
                        null,
                        null,
                        null
                );
            default:
                // Any other loader id is a programming error.
                throw new UnsupportedOperationException("Loader id " + id + " is not supported");
        }
    }

    /**
     * Starts the comment feed from the first cursor the loader delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        switch (id) {
            case LOADER_VIDEO:
                // The flag is set before prepareCommentFeed runs, so a failure inside it still
                // stops later deliveries from trying again.
                if (!headerViewIsPopulated) {
                    headerViewIsPopulated = true;
                    prepareCommentFeed(data);
                }
                break;
            default:
                throw new UnsupportedOperationException("Loader " + loader.toString() + " is not supported.");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Resets the loader it is handed when that loader is reset.
        loader.reset();
    }

    /**
     * Returns true when the activity may close because the input is empty or whitespace; otherwise
     * it asks whether to discard the text and returns false, leaving closing to the dialog.
     */
    public boolean onBackPressed() {

        String message = mEditText.getText().toString().trim();
        //we allow this activity to end
        if (Strings.isNullOrEmpty(message)) {

            return true;
        }

        //ask before discarding the typed comment
        buildKeepOrDiscardCommentDialog().show(getActivity().getFragmentManager(), "menu_dialog");

        return false;
    }

    /**
     * On yes the activity finishes and the typed text is lost; cancel keeps it.
     */
    private MenuDialog buildKeepOrDiscardCommentDialog() {
        return MenuDialog.Builder.newYesNoAlertDialog(
                mContext,
                0,
                R.string.are_you_sure_you_want_to_discard,
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.finish();
                    }
                },
                R.string.cancel
        );
    }

    /**
     * View references for one comment row, kept in the row's tag so recycled rows skip the
     * lookups.
     */
    class CommentHolder {
        ImageView mugshot;
        TextView fullname;
        LinkEnabledTextView message;
        TextView createdAt;
        RelativeLayout commentExtras;
        ImageView flag;
        ImageView delete;
        int id;
        View likeBlock;
        TextView like;
        RelativeLayout commentDetails;
    }

    /**
     * Shows mReverseComments, so position 0 is the description when there is one and the last
     * position is the newest added row. It also sets the list's height from measured row heights.
     */
    public class CommentsDetailAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Measured message height per row position, summed when the last row is bound.
         */
        private SparseIntArray mRowHeights = new SparseIntArray();

        public CommentsDetailAdapter() {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mReverseComments.size();
        }

        @Override
        public Object getItem(int position) {
            // The position stands in for the item; rows are read from mReverseComments directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LocalComment comment = mReverseComments.get(position);
            CommentHolder holder;
            // Listeners are attached only when a row is first inflated; they read the comment id
            // and position from view tags at click time, so recycled rows act on the comment bound
            // last.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_comment, null);
                holder = new CommentHolder();
                holder.message = (LinkEnabledTextView) convertView.findViewById(R.id.comment);
                holder.mugshot = (ImageView) Util.findView(convertView, R.id.mugshot);
                holder.mugshot.setOnClickListener(showProfile);
                holder.fullname = (TextView) Util.findView(convertView, R.id.fullname);
                holder.fullname.setOnClickListener(showProfile);
                holder.createdAt = (TextView) Util.findView(convertView, R.id.created_at);
                holder.commentDetails = (RelativeLayout) Util.findView(convertView, R.id.comment_details);
                holder.commentExtras = (RelativeLayout) Util.findView(convertView, R.id.comment_extras);
                holder.flag = (ImageView) Util.findView(convertView, R.id.flag_comment);
                holder.flag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The id tag is set only when the flag control is shown for a flagable
                        // row.
                        long id = Long.parseLong(v.getTag(R.string.tag_comment_id).toString());
                        buildFlagCommentDialog(id).show(getActivity().getFragmentManager(), "menu_dialog");

                    }
                });
                holder.delete = (ImageView) Util.findView(convertView, R.id.delete_comment);
                holder.delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        long id = Long.parseLong(v.getTag(R.string.tag_comment_id).toString());
                        int position = Integer.parseInt(v.getTag(R.string.tag_position).toString());
                        buildDeleteCommentDialog(id, position).show(getActivity().getFragmentManager(), "menu_dialog");

                    }
                });
                holder.message.setOnTextLinkClickListener(new TextLinkClickListener() {

                    @Override
                    public void onTextLinkClick(View view, String urlPath) {

                        // Only links starting with '#' are handled: the tag without its '#' is
                        // searched with mode 7, and other links do nothing here.
                        if (urlPath.startsWith("#")) {
                            SearchActivity.start(mContext, urlPath.replaceFirst("#", ""), 7);
                        }

                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            String filter;

            String alterText = comment.alterText;
            filter = "";
            int[] screenSize = Util.getScreenSize(mContext);
            ViewGroup.LayoutParams lparams = holder.commentDetails.getLayoutParams();
            // The row's detail area is set to the first value from Util.getScreenSize on every
            // bind.
            lparams.width = screenSize[0];
            holder.commentDetails.setLayoutParams(lparams);
            // A flagged comment shows the flagged label and a pink background instead of the
            // delete or flag controls. These controls and the background are reset first, so a
            // recycled row does not keep them from an earlier comment.
            Util.findView(convertView, R.id.flagged).setVisibility(View.GONE);
            holder.commentExtras.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.flag.setVisibility(View.GONE);
            holder.commentDetails.setBackgroundColor(Color.TRANSPARENT);
            // A flagged id takes precedence, so a flagged comment shows no delete control even if
            // the user owns it.
            if (flaggedCommentsMap.containsKey(comment.id)) {

                TextView flagged = (TextView) Util.findView(convertView, R.id.flagged);
                flagged.setVisibility(View.VISIBLE);
                holder.commentDetails.setBackgroundColor(Util.getColor(mContext, R.color.lighter_pink));
            } else if (comment.deletable) {
                holder.commentExtras.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setTag(R.string.tag_comment_id, comment.id);
                holder.delete.setTag(R.string.tag_position, position);
                holder.delete.setTag(R.string.tag_hkey);
            } else if (comment.flagable) {
                holder.commentExtras.setVisibility(View.VISIBLE);
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setTag(R.string.tag_comment_id, comment.id);
            }
            // Real comments have a count of zero or more and show a relative time; createdTs is in
            // seconds and is multiplied by 1000L to get the milliseconds Date expects.
            if (comment.totLikes >= 0) {
                holder.createdAt.setText(Util.compactPrettyTime(mPrettyTime.format(new Date(comment.createdTs * 1000L))));
            } else {
                //lets align right if no time is set
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fullname.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.fullname.setLayoutParams(params);
            }
            if (!Strings.isNullOrEmpty(comment.smallPic)) {
                ImageLoader.getInstance().displayImage(comment.smallPic, holder.mugshot);
            }
            holder.fullname.setText(comment.fullName);
            LinkOptions linkOptions = new LinkOptions();
            linkOptions.mUsername = comment.username;
            linkOptions.mId = comment.userid;
            // The author's username and id travel as JSON in a tag, read back by showProfile when
            // the name or picture is tapped.
            String linkOptionsJson = Util.gson.toJson(linkOptions);
            holder.fullname.setTag(R.string.tag_options, linkOptionsJson);
            holder.mugshot.setTag(R.string.tag_options, linkOptionsJson);
            holder.message.setTag(R.string.tag_options, linkOptionsJson);

            // The message view's id becomes the row position.
            holder.message.setId(position);

            holder.message.gatherLinksForText(alterText, filter, comment.what);

            holder.message.setTextColor(Color.BLACK);
            holder.message.setLinkTextColor(comment.linkColor);

            MovementMethod m = holder.message.getMovementMethod();
            // LinkMovementMethod is set only once per view, so links in the text respond to taps;
            // the view is made non-focusable, which leaves row clicks to the list.
            if ((m == null) || !(m instanceof LinkMovementMethod)) {
                holder.message.setLinksClickable(true);
                holder.message.setMovementMethod(LinkMovementMethod.getInstance());
                holder.message.setFocusable(false);
            }

            holder.id = position;

            // Measuring with a zero spec for both sides, which is UNSPECIFIED, gives the text's
            // own height regardless of the parent.
            holder.message.measure(0, 0);
            float fatt = 1.0f;

            // Only the first row measured ever sets this, and it is never reset.
            if (mFirstRowHeight == 0) {

                mFirstRowHeight = holder.message.getMeasuredHeight();
            }

            // Each row's height is kept by position, so a scroll rebind replaces the earlier value.
            mRowHeights.put(position, (int) Math.floor(holder.message.getMeasuredHeight() * fatt));

            // grow the list to fit all rows once the last one is laid out
            if (position == getCount() - 1) {
                // For example three rows measured 40, 60 and 40 with a first row of 40 give 140,
                // which beats the minimum of 3 × 40 = 120.
                int height = 0;
                for (int i = 0; i < getCount(); i++) {
                    height += mRowHeights.get(i);
                }
                // Every row is counted at least at the first row's height, which also covers rows
                // whose height was never recorded and read as 0.
                height = Math.max(height, getCount() * mFirstRowHeight);
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = height;
                parent.setLayoutParams(params);
                parent.requestLayout();


            }
            return convertView;
        }

        /**
         * Opens the profile of the author whose link options were stored on the tapped view.
         */
        private View.OnClickListener showProfile = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LinkOptions cLinkOptions = Util.gson.fromJson(
                        v.getTag(R.string.tag_options).toString(), LinkOptions.class);
                UserDetailActivity.start(mContext, cLinkOptions.mId, cLinkOptions.mUsername);

            }
        };

    }

}
