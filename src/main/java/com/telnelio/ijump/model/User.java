/*
 * Serializable user profile mapped from JSON by its @Key fields, plus local-only fields for
 * address-book contacts and list selection state. Users sort by fullName, so a null fullName on
 * either side makes compareTo throw NullPointerException. userType records which source the entry
 * came from.
 */
package com.telnelio.ijump.model;

import android.graphics.Bitmap;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User implements Serializable, Comparable<User> {
   private static final long serialVersionUID = -7041895744524171470L;

   @Key
   public long id;
   @Key("fb_uid")
   public Double fbUid;
   @Key
   public String email;
   @Key
   public String username;
   @Key("first_name")
   public String firstName;
   @Key("last_name")
   public String lastName;
   @Key("full_name")
   public String fullName;
   @Key
   public String tagline;
   @Key
   public String gender;
   @Key
   public String website;
   @Key("profile_pic_small")
   public String profilePicSmall;
   @Key("profile_pic_medium")
   public String profilePicMedium;
   @Key
   public List<Actor> actors;
   @Key ("followed_ids")
   public List<Long> followedIds;

   @Key("total_followers")
   public long totalFollowers;
   @Key("total_followeds")
   public long totalFolloweds;
   @Key("total_rejumps")
   public long totalRejumps; 
   @Key("total_likes")
   public long totalLikes; 
   @Key("total_videos_added")
   public long totalVideosAdded;
   @Key("total_videos_owned")
   public long totalVideosOwned;
   @Key("total_videos_participated")
   public long totalVideosParticipated;
	
   @Key("category_name")
   public String categoryName;
   @Key("category_image_url")
   public String categoryImageUrl;

   @Key("total_unread_actors")
   public int totalUnreadActors;
   
   @Key("opt_og_create")
   public boolean optOgCreate;
   @Key("opt_og_record")
   public boolean optOgRecord;
   @Key("opt_og_like")
   public boolean optOgLike;
   @Key("opt_og_comment")
   public boolean optOgComment;
   @Key("opt_og_watch")
   public boolean optOgWatch;
   @Key("opt_og_follow")
   public boolean optOgFollow;
   @Key("top_pick_enabled")
   public boolean topPickEnabled;
   
   public String addressBookPhotoUri;
   /**
    * Marked transient, so Java serialization drops the bitmap and it comes back null;
    * addressBookPhotoUri is kept and can be used to load it again.
    */
   public transient Bitmap addressBookPhotoBitmap;
   public ArrayList<String> addressBookEmails;
   public ArrayList<String> addressBookPhoneNumbers;
   public int addressBookContactId;
   public boolean checked;
   /**
    * Starts true, so a new user is shown until a caller hides it.
    */
   public boolean visible = true;
   /**
    * Every user starts as a TELNELIO_USER; code that builds users from other sources has to set the
    * type itself.
    */
   public int userType = TELNELIO_USER;

   final public static int TELNELIO_USER = 1;
   final public static int FACEBOOK_USER = 2;
   final public static int PHONE_CONTACT = 3;
   final public static int SOMETHING_ELSE = 4;

   @Override
   public int compareTo(User user) { return this.fullName.compareTo(user.fullName); }
}
