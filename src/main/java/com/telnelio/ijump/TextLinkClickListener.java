package com.telnelio.ijump;

import android.view.View;

/**
 * Receives a tap on a link that a LinkEnabledTextView made out of its text.
 */
public interface TextLinkClickListener {
	/**
	 * @param textView the view holding the link
	 * @param clickedString what the link stands for: "#tag" for a hashtag, "@username,id" for a
	 *        user mention
	 */
	void onTextLinkClick(View textView, String clickedString);
}
