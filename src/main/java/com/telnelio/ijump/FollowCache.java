/*
 * Keeps an in-memory set of the user ids the app user follows, filled from UserProvider by init or
 * replaced wholesale by reset. add and remove change the set and adjust the stored followed and
 * follower counts only when membership actually changes, so repeated calls do not double-count.
 * mAppUserId is set only by init and stays 0 until then.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.database.Cursor;

import com.telnelio.ijump.provider.UserProvider;

import java.util.HashSet;
import java.util.List;

public class FollowCache {
    private static HashSet<Long> sCache = new HashSet<Long>();

    static long mAppUserId = 0;

    public static void init(Context context, long appUserId){
        mAppUserId = appUserId;
        HashSet<Long> store = new HashSet<Long>();
        Cursor cursor = null;
        try{
            cursor = UserProvider.getUserIdsFollowedBy(context, appUserId);
            int followedIdIndex = cursor.getColumnIndex("follow_id");
            // A missing follow_id column or an empty cursor leaves the cache empty; if the query
            // throws, the previous set stays in place.
            if (followedIdIndex >= 0 && cursor.moveToFirst()) {
                do {
                    Long followedId = cursor.getLong(followedIdIndex);
                    store.add(followedId);
                } while (cursor.moveToNext());
            }
            sCache = store;
        }finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Duplicate ids collapse; neither the stored counts nor mAppUserId are touched.
     */
    public static void reset(List<Long> userIds){
        HashSet<Long> store = new HashSet<Long>();
        for(Long id: userIds) {
            store.add(id);
        }
        sCache = store;
    }

    public static void add(long id){
        if(!sCache.contains(id)){
            sCache.add(id);
            UserProvider.incrementCountColumn(TelneLioApplication.getApplication(),"total_followeds", 1, mAppUserId);
            UserProvider.incrementCountColumn(TelneLioApplication.getApplication(),"total_followers", 1, id);
        }

    }

    public static void remove(long id){
        if(sCache.contains(id)){
            sCache.remove(id);
            UserProvider.incrementCountColumn(TelneLioApplication.getApplication(),"total_followeds", -1, mAppUserId);
            UserProvider.incrementCountColumn(TelneLioApplication.getApplication(),"total_followers", -1, id);

        }
    }

    public static int size(){
        return sCache.size();
    }

    public static boolean isFollowing(long id){
        return sCache.contains(id);
    }


}
