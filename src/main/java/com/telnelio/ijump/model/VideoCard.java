package com.telnelio.ijump.model;

import com.telnelio.ijump.provider.VideoProvider.Column;

/**
 * A feed card as read from a FeedProvider cursor. VideoCardManager reads the cursor by index, so
 * the order of projection is the order it expects (title at 1, hkey at 12, clips at 34, ...).
 */
public class VideoCard {

    /**
     * Append new columns at the end. VideoCardManager reads by fixed index, so inserting a column
     * shifts every later one. COMMENTS takes four fixed slots, 27 to 30, and _ID must stay at 0
     * for CursorAdapter.
     */
    public static final String[] projection = {
        Column._ID,                         // 0, CursorAdapter needs it
        Column.TITLE,                       // 1
        Column.PREVIEW_IMAGE_URL,           // 2
        Column.DESCRIPTION,                 // 3
        Column.OWNER_ID,                    // 4
        Column.OWNER_FULL_NAME,             // 5
        Column.PLAY_URL,                    // 6
        Column.PLAY_LOWQ_URL,               // 7
        Column.DURATION,                    // 8
        Column.LIKED,                       // 9
        Column.TOTAL_LIKES,                 // 10
        Column.TOTAL_COMMENTS,              // 11
        Column.HKEY,                        // 12
        Column.DEFAULT_SCENE_ID,            // 13
        Column.DEFAULT_SCENE_IS_FULL,       // 14
        Column.CONTRIBUTORS_JSON,           // 15
        Column.INVITE_URL,                  // 16
        Column.IS_OUTDATED,                 // 17
        Column.IS_OUTDATED_LOWQ,            // 18
        Column.OWNER_USERNAME,              // 19
        Column.CREATED_TS,                  // 20
        Column.TOTAL_CLIPS,                 // 21
        Column.OWNER_PROFILE_PIC_SMALL,     // 22
        Column.OWNER_PROFILE_PIC_MEDIUM,    // 23
        Column.LATEST_LIKERS_JSON,          // 24
        Column.LIKERS,                      // 25
        Column.LIKERSLINK,                  // 26
        Column.COMMENTS[0],                 // 27
        Column.COMMENTS[1],                 // 28
        Column.COMMENTS[2],                 // 29
        Column.COMMENTS[3],                 // 30
        Column.COMMENTSLINKARRAY,           // 31
        Column.LATEST_CONTRIBUTORS_JSON,    // 32
        Column.TOP_PICK,                    // 33
        Column.VIDEO_CLIPS,                 // 34
        Column.ACTOR_ID,                    // 35
        Column.ACTOR_USERNAME,              // 36
        Column.ACTOR_FULL_NAME,             // 37
        Column.FEED_REASON,                 // 38
        Column.FEED_SCORE,                  // 39
        Column.REJUMPED,                    // 40
        Column.TOTAL_REJUMPS                // 41
    };

    /**
     * Colour of the links in a card's texts; set from the resources by VideoCardManager.
     */
    public static int resLinkColor;
}
