/*
 * Shows text with clickable ranges described by LinkedText entries. setupLinkText rebuilds a
 * reused span builder, gives each range a click span, a colour span and a bold span, and enables
 * link taps, or hides the view when there is no text. A tap dispatches on the link type to open a
 * user, a search, a likers list, or comments through the adapter field.
 */
package com.telnelio.ijump.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.UserListFollowActivity;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.model.LinkedText;

public class LinkedTextView extends TextView {

	/**
	 * Static, so every new instance overwrites the colours shared by all instances.
	 */
	private static int blue_color ;
	private static int grey_color;
	private SpannableStringBuilder preparedText;
	private Gson gson;
	/**
	 * Must be set before a type-4 link is tapped, since that click calls it directly.
	 */
	public FeedAdapter adapter;
	public LinkedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		blue_color = getContext().getResources().getColor(R.color.light_blue);
		grey_color = getContext().getResources().getColor(R.color.gray);
		gson = new Gson();
		preparedText = new SpannableStringBuilder ();
	}

	class ReferenceOfText extends ClickableSpan {
		LinkedText link;

		// link types: 1 user, 2 search, 3 likers, 4 comment
		@Override
		public void onClick(View widget) {
			switch (link.type) {
			case 1:
				UserDetailActivity.start(widget.getContext(), link.userid, link.username);
				break;
			case 2:
				SearchActivity.start(widget.getContext(), link.searchText, 7);
				break;
			case 3:
				UserListFollowActivity.startListLikers(getContext(), link.hkey);
				break;
			case 4:
				LinkedTextView.this.adapter.startCommentActivity(link.hkey, link.userid, true);
				break;
			}
			
		}
		
        @Override
        public void updateDrawState(TextPaint ds) {
            // Removes the default link underline; the colour comes from the ForegroundColorSpan
            // added in setupLinkText.
            ds.setUnderlineText(false);
        }
	}

	public boolean setupLinkText(String text, LinkedText[] linkedText)
	{
		if (!Strings.isNullOrEmpty(text))
		{

			StyleSpan span;
			// The builder is reused across calls, so old spans and text are cleared before the new
			// text goes in.
			preparedText.clearSpans();
			preparedText.clear();
			preparedText.append(text);
			// linkedText must be non-null whenever text is non-empty, and each start and end must
			// lie within text, or setSpan throws.
			for (LinkedText lt : linkedText)
			{
				// A user link without a username is reported to Crashlytics and left as plain,
				// unclickable text.
				if (lt.type == 1 && Strings.isNullOrEmpty(lt.username))
				{
					Crashlytics.logException(new Exception("Link missing username:" + lt.userid + ":" + text));
				}
				else
				{
					ReferenceOfText rot = new ReferenceOfText();
					rot.link = lt;
					preparedText.setSpan(rot, lt.start,lt.end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					// Comment links are grey and all other types are blue; every link is bold.
					if (rot.link.type != 4)
						preparedText.setSpan(new ForegroundColorSpan(blue_color), lt.start,lt.end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					else preparedText.setSpan(new ForegroundColorSpan(grey_color), lt.start,lt.end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					span =  new StyleSpan(android.graphics.Typeface.BOLD);
					preparedText.setSpan(span,lt.start,lt.end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}

			setText(preparedText);
			// ClickableSpan only receives taps when a LinkMovementMethod is set.
			this.setMovementMethod(LinkMovementMethod.getInstance());
			this.setVisibility(TextView.VISIBLE);
			return true;

		}
		else
		{
			this.setVisibility(TextView.GONE);
			return false;
		}
	}
	

}
