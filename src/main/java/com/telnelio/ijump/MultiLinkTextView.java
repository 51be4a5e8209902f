/*
 * A TextView that shows comment text with clickable user mentions and hashtags. prepareAndSetText
 * finds mentions written as @shown[username,id] and sorts them by end position. It then rewrites
 * the text so each mention shows only its display name, moving the stored positions back by the
 * characters already removed. Next it scans the rewritten text for hashtags and gives each
 * reference a ReferenceOfText click span plus a colour span. A click on a mention opens the user
 * detail screen, and a click on a hashtag opens search. setSeeAllComment instead sets plain text
 * with one click listener for the whole view, and prepareAndSetText clears that listener.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telnelio.ijump.adapter.FeedAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiLinkTextView extends TextView {
	
	/**
	 * Static, so every instance shares the value that the most recently built view read from
	 * resources.
	 */
	private static int color; 
	/**
	 * Pattern for user names. They always start with @, then the displayed name and then the uri in brackets.
	 * The pattern for uri is username,id .
	 */
	static final public Pattern userNamePattern = Pattern.compile("(@[^\\[]+\\[[^,]+,\\d+\\])"); //example: @shown name[username,1292]
	static public int usernameExtraLength = 3;// will add 3 to the length, for the 3 special characters @[] in uri
	
	static final public Pattern hashTagsPattern = Pattern.compile("(#[a-zA-Z0-9_-]+)");
	
	public static final Pattern hyperLinksPattern = Pattern.compile("(<[aA] [hH][rR][eE][fF]=\"([^,'\\'>\\\\]*)\">([a-zA-Z\\s]*)<\\/[aA]>)");
	static public int hyperlinkExtraLength = 15;//length of <a href="">, </a>
	
	public MultiLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = getContext().getResources().getColor(R.color.light_blue);
	}

	
	/**
	 * Used in place of prepareAndSetText: the text gets no spans, and a tap anywhere on the view
	 * asks the feed adapter to open the comment screen.
	 */
	public void setSeeAllComment(CharSequence text,final  String hkey, final long creator_id, final FeedAdapter callback){
		OnClickListener showAll = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.startCommentActivity(hkey, creator_id, false);
			}
		};
		
		setOnClickListener(showAll);
		setText(text);
	}
	
	public void prepareAndSetText(CharSequence text) {
		setOnClickListener(null);

		ArrayList<ReferenceOfText> allReferences = new  ArrayList<ReferenceOfText>();
		SpannableStringBuilder allContent = new SpannableStringBuilder();
		
		
		// Match positions refer to the original text, before any mention is shortened.
		Matcher matcher = userNamePattern.matcher(text);
	    while (matcher.find()) {
	    	ReferenceOfText reference = new ReferenceOfText();
	    	final String matchString = matcher.group();
	        // For "@Ann B[ann,12]" the uri is "ann,12", the part between '[' and the final ']'.
	        reference.uri=matchString.substring(matchString.indexOf("[")+1, matchString.length()-1);
	        reference.startPosition = matcher.start();
	        reference.endPosition = matcher.end();
	        // The end index is the match length 14 minus uri length 6 minus 2, giving 6, so
	        // substring(1, 6) is "Ann B" and the '@' is dropped.
	        reference.shownString=matcher.group().substring( 1,  matchString.length()- reference.uri.length()-2);
	        reference.fullmatch = matcher.group();
	        allReferences.add(reference);
	    }

		// Processing in ascending end order lets each mention subtract only the lengths removed
		// before it.
		Collections.sort(allReferences, new Comparator<ReferenceOfText>() {

			@Override
			public int compare(ReferenceOfText lhs, ReferenceOfText rhs) {
				return (int) ((lhs.endPosition-rhs.endPosition));
			}
		});
		
		//modify the start and end position to make it match with the changed text
		int offset = 0;
		for (ReferenceOfText reference : allReferences) {
			reference.startPosition -=offset;
			reference.endPosition -=offset;
			// Clamps the end so the subSequence call below stays inside the current text.
			if(reference.endPosition>text.length()){
				reference.endPosition = text.length();
			}
			// For "hi @Ann B[ann,12] x" with the mention at 3..17, this gives "hi Ann B x".
			text = new StringBuilder(text.subSequence(0, reference.startPosition).toString()).append(reference.shownString).append(text.subSequence(reference.endPosition, text.length()).toString()).toString();
			// Each mention removes '@', '[' and ']' plus the uri, so 3 + 6 = 9 in the example.
			offset +=usernameExtraLength+reference.uri.length();
			// The end now marks the end of the display name in the rewritten text: 17 - 9 = 8, so
			// "Ann B" spans 3..8.
			reference.endPosition-= usernameExtraLength + reference.uri.length();
		}
		
		allContent.append(text);
	
		
		// Hashtags are matched on the already rewritten text, so their positions need no offset.
		matcher = hashTagsPattern.matcher(text);
		while(matcher.find()){
			ReferenceOfText hashtagReference = new ReferenceOfText();
			hashtagReference.uri = matcher.group();
			hashtagReference.startPosition = matcher.start();
			hashtagReference.endPosition = matcher.end();
			hashtagReference.shownString = matcher.group();
			allReferences.add(hashtagReference);
		}
		
		for (ReferenceOfText reference : allReferences) {
			// Each reference gets two spans: itself for clicks and a ForegroundColorSpan for its
			// colour.
			allContent.setSpan(reference, reference.startPosition,reference.endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			allContent.setSpan(new ForegroundColorSpan(color), reference.startPosition , reference.endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		setText(allContent);
		// Without LinkMovementMethod, touches on the text would not reach the ClickableSpans.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	

	
	class ReferenceOfText extends ClickableSpan {
		/**
		 * Holds either "username,id" for a mention or the whole "#tag" for a hashtag, and onClick
		 * tells the two apart by that leading '#'.
		 */
		String uri;
		int startPosition;
		int endPosition;
		String shownString;
		String fullmatch;
		int offset;
		
		public ReferenceOfText() {}

		@Override
		public void updateDrawState(TextPaint ds) {
			// keep the plain text style; the color comes from a separate span
		}

		@Override
		public void onClick(View widget) {
			
			if(uri.charAt(0) == '#'){
				// The leading '#' is stripped before the term is passed to search.
				SearchActivity.start(widget.getContext(), uri.substring(1, uri.length()), 7);
			}else{
				// The mention pattern requires digits after the comma, so parts[1] is the numeric
				// id and parts[0] is the username.
				String[] parts = uri.split(",");
				UserDetailActivity.start(widget.getContext(), Long.parseLong(parts[1]), parts[0]);
			}
		}
		
		public String toString(){
			return "["+shownString+"] start from "+startPosition+"-"+endPosition +" , full match="+fullmatch;
		}
	}
}
