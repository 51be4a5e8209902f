/*
 * Reduced user form holding id, full name, username and small picture URL; Video uses it for
 * likers and contributors, and CommentCompact for authors.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class UserCompact implements Serializable  { 
    private static final long serialVersionUID = -9041895744524171470L;
    @Key
    public long id;
    @Key("full_name")
    public String fullName;
    @Key
    public String username;
    @Key("profile_pic_small")
    public String profilePicSmall;
}
