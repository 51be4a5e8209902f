/*
 * Builds arrays of clickable spans over display text: hashtags found by regex, a commenter name at
 * the start, or a user name at a given offset. The comment variant puts the commenter's full name
 * first and reuses the hashtag scan on the message. It shifts those spans to fit text laid out as
 * name, one space, message. Every span's start is inclusive and its end exclusive, as Matcher
 * reports them.
 */
package com.telnelio.ijump.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkedText {
    /**
     * Matches # followed by letters, digits, underscore or hyphen; the match stops at any other
     * character, so "#go!" yields "#go".
     */
    public static final Pattern hashTagsPattern = Pattern.compile("(#[a-zA-Z0-9_-]+)");
    
    public final static int TYPE_COMMENTER_NAME = 1;
    public final static int TYPE_COMMENT_HASHTAG = 2;
    public final static int TYPE_MORE_THAN_5_LIKERS = 3;
    public final static int TYPE_MORE_THAN_4_COMMENTS = 4;
    
    public int type; 
    public String searchText;    
    public int start;
    public int end;
    
    public String username;
    public long userid;
    public String hkey;

    public static LinkedText[] createUsing(String description) {

        ArrayList<LinkedText> list = new ArrayList<LinkedText>();
        
        Matcher hashtagMatches = hashTagsPattern.matcher(description);
        while(hashtagMatches.find()) {
            LinkedText lt = new LinkedText();
            lt.start = hashtagMatches.start();
            lt.end = hashtagMatches.end();
            // Drops the leading '#', so the searchText for "#fun_1" is "fun_1".
            lt.searchText = hashtagMatches.group().substring(1, hashtagMatches.group().length());
            lt.type = TYPE_COMMENT_HASHTAG;
            list.add(lt);
        }   
        
        return list.toArray(new LinkedText[list.size()]);
    }
    
    public static LinkedText[] createUsing(CommentCompact cc) {
        ArrayList<LinkedText> list = new ArrayList<LinkedText>();
        
        LinkedText commenterLink = new LinkedText();
        commenterLink.username = cc.user.username;
        commenterLink.start = 0;
        // The span length comes from fullName while username is what gets stored; the message
        // offset below also relies on fullName's length.
        commenterLink.end = cc.user.fullName.length();
        commenterLink.type = TYPE_COMMENTER_NAME;
        list.add(commenterLink);
        
        LinkedText links[] = createUsing(cc.message);
        
        // hashtag positions are shifted past the commenter name and the following space
        for (LinkedText lt: links) {
            // E.g. fullName "Ann Lee" (7 chars) and a hashtag at 4..8 in the message becomes
            // 12..16 in the combined text.
            lt.end = lt.end + commenterLink.end + 1;
            lt.start = lt.start + commenterLink.end + 1;
            list.add(lt);
        }
        
        return list.toArray(new LinkedText[list.size()]);
    }
    
    public static LinkedText[] createUsing(UserCompact uc, int offset) {   
        LinkedText lt = new LinkedText();        
        lt.start = offset;
        // End is the offset plus the name length, e.g. offset 10 and full name "Bo" gives the span
        // 10..12.
        lt.end = uc.fullName.length() + offset;
        lt.userid = uc.id;
        lt.username = uc.username;
        lt.type = TYPE_COMMENTER_NAME;
        
        LinkedText[] list = {lt};
        return list; 
    }

    
}
