/*
 * JSON-mapped notification summary. The following, news and invite counts each come with a
 * timestamp of their latest item. The follow, comment, like and add-clip counts have no timestamp.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Growl implements Serializable {
    private static final long serialVersionUID = 3777342981542763545L;
    
    @Key("following_items_count")
    public int followingItemsCount;
        @Key("last_following_at")
        public long lastFollowingAt;
    @Key("news_items_count")
    public int newsItemsCount;
        @Key("last_news_at")
        public long lastNewsAt;
    @Key("invites_count")
    public int invitesCount;
        @Key("last_invites_at")
        public long lastInvitesAt;
    @Key("follows_count")
    public int followsCount;
    @Key("comments_count")
    public int commentsCount;
    @Key("likes_count")
    public int likesCount;       
    @Key("addclips_count")
    public int addclipsCount;
}
