/*
 * JSON-mapped comment with its author, creation timestamp, and the viewer's like state plus the
 * total like count.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Comment implements Serializable {
    private static final long serialVersionUID = 6293044467965807537L;
    @Key
    public long id;
    @Key
    public String message;
    @Key
    public User user;
    @Key("created_ts")
    public long createdTs;
    @Key
    public boolean liked;
    @Key("total_likes")
    public int totalLikes;
}
