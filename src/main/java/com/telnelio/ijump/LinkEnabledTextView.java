package com.telnelio.ijump;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * TextView that turns the hashtags and user mentions in a text into links and reports taps on
 * them to a TextLinkClickListener. Mentions use the markup MultiLinkTextView reads,
 * "@shown name[username,id]", and show as "shown name".
 */
public class LinkEnabledTextView extends TextView {
	/** Bits of the "what" argument of gatherLinksForText. */
	public static final int LINK_HASHTAGS = 1, LINK_MENTIONS = 2;

	private TextLinkClickListener mListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}

	/**
	 * Sets text with links for the kinds named in what (LINK_HASHTAGS | LINK_MENTIONS). A link
	 * whose shown text equals filter (ignoring case) stays plain; an empty filter links all.
	 * Colour and clicks come from the caller's setLinkTextColor and movement method.
	 */
	public void gatherLinksForText(String text, String filter, int what) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (text == null) {
			setText(sb);
			return;
		}
		int last = 0;
		Matcher m = MultiLinkTextView.userNamePattern.matcher(text);
		while ((what & LINK_MENTIONS) != 0 && m.find()) {
			String match = m.group();
			String uri = match.substring(match.indexOf('[') + 1, match.length() - 1);
			sb.append(text, last, m.start());
			addLink(sb, match.substring(1, match.indexOf('[')), "@" + uri, filter);
			last = m.end();
		}
		sb.append(text, last, text.length());
		if ((what & LINK_HASHTAGS) != 0) {
			m = MultiLinkTextView.hashTagsPattern.matcher(sb.toString());
			while (m.find()) {
				setLink(sb, m.start(), m.end(), m.group(), filter);
			}
		}
		setText(sb);
	}

	private void addLink(SpannableStringBuilder sb, String shown, String uri, String filter) {
		int start = sb.length();
		sb.append(shown);
		setLink(sb, start, sb.length(), uri, filter);
	}

	private void setLink(SpannableStringBuilder sb, int start, int end, final String uri, String filter) {
		if (filter != null && filter.length() > 0 && filter.equalsIgnoreCase(sb.subSequence(start, end).toString())) {
			return;
		}
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (mListener != null) {
					mListener.onTextLinkClick(widget, uri);
				}
			}
		}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
