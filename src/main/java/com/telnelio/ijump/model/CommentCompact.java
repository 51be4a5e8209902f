/*
 * Lighter comment form with only id, text, an author summary and creation time; LinkedText builds
 * its clickable spans from it.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class CommentCompact implements Serializable {
    private static final long serialVersionUID = 8293044467965807537L;
    @Key
    public long id;
    @Key
    public String message;
    @Key
    public UserCompact user;
    @Key("created_ts")
    public long createdTs;    
}
