/*
 * Display comment that renders itself as text. When both user and message are set it prints a
 * mention-style line; otherwise it falls back to alterText.
 */
package com.telnelio.ijump.model;

public class SimpleComment {
    public long id;
    public String alterText;
    public int linkColor;    
    public String filter;
    public String username; 
    public int what;
    public long userid;
    public Contributor user;
    public String message;
    public long createdTs;
    public long videoOwnerId;
    
    public SimpleComment() {        
    }

    public SimpleComment(long id,int linkcolor, String alterText,
            String filter, String username, int what, long userid) {
        super();
        this.id = id;
        this.linkColor = linkcolor;
        this.alterText = alterText;
        this.filter = filter;
        this.username = username;
        this.what = what;
        this.userid = userid;
    }
    
    @Override
    public String toString() {
        // E.g. fullName "Ann", username "ann", user id 7 and message "hi" give "@Ann[ann,7] hi";
        // the bracketed name is this object's username field, not user.username.
        return (user != null && message != null) ?  "@" + user.fullName + "[" + username + "," + user.id + "] " + message : alterText;
    }
}
