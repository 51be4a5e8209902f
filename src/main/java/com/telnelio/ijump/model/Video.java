/*
 * Serializable video record mapped from JSON, with a nested Scene describing its clip layout.
 * Several getters turn arrays into JSON strings through the shared Util.gson.
 * getLatestContributors also trims the contributor list for display and falls back to the owner
 * when there are none. isOutdatedByConnection chooses which outdated flag applies to the current
 * network type.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;
import com.telnelio.ijump.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Video implements Serializable {
      private static final long serialVersionUID = 3797308981542763545L;

      public static final int REASON_NONE = 0;
      public static final int REASON_VIDEO_CREATE = 1;
      public static final int REASON_VIDEO_ADD_CLIP = 2;
      public static final int REASON_LIKE_VIDEO_CREATE = 3;
      public static final int REASON_VIDEO_REJUMP = 4;
      public static final int REASON_VIDEO_INVITE = 5;
      public static final int REASON_EDITORS_PICK = 6;
      
      /**
       * Cap used by getLatestContributors; once the contributor count goes over it, the list ends
       * with a "+N" overflow entry.
       */
      public static final int MAX_SHOWN_NUMBER_OF_CONTRIBUTORS = 4;

      @Key
      public long id;
      @Key
      public String hkey;
      @Key
      public String title;
      @Key
      public String description;
      @Key("created_ts")
      public long createdTs;
      @Key
      public long status;
      @Key
      public float duration;
      @Key("total_clips")
      public int totalClips;

      @Key("total_likes")
      public long totalLikes;
      @Key
      public boolean liked;

      @Key("total_comments")
      public int totalComments;
      @Key("total_rejumps")
      public int totalRejumps;
      @Key
      public boolean rejumped;

      @Key("preview_image_url")
      public String previewImageUrl;
      @Key("play_url")
      public String playUrl;
      @Key("play_lowq_url")
      public String playLowqUrl;

      @Key("sort_ts")
      public long sortTs;
      @Key
      public User owner;
      @Key("actors_memo")
      public String actorsMemo;
      @Key("latest_likers")
      public UserCompact[] latestLikers;
      @Key
      public UserCompact[] contributors;
      @Key("contributors_count")
      public int contributorsCount;
      @Key("cdata")
      public VideoClips[] videoClips;
      @Key("latest_comments")
      public CommentCompact[] latestComments;

      @Key("permission_type")
      public int permissionType;
      @Key("owner_approval_required")
      public boolean ownerApprovalRequired;

      @Key("feed_score")
      public long feedScore;
      @Key("feed_actor")
      public User feedActor;
      @Key("feed_reason")
      public int feedReason;
      @Key("is_outdated")
      public boolean isOutdated;
      @Key("is_outdated_lowq")
      public boolean isOutdatedLowq;
      @Key("top_pick")
      public boolean topPick;
      @Key("default_scene")
      public Video.Scene defaultScene;
      @Key("invite_url")
      public String inviteUrl;
      
      @Key("music_title")
      public String musicTitle;
      @Key("music_url")
      public String musicUrl;
      /**
       * Boxed, so these music and filter fields stay null when the JSON lacks them, unlike the
       * primitive fields, which default to 0.
       */
      @Key("music_id")
      public Integer musicId;
      @Key("music_bucket")
      public String musicBucket;
      @Key("music_level")
      public Integer musicLevel;
      @Key("music_mode")
      public Integer musicMode;
      @Key("filter_id")
      public Integer filterId;
      @Key("viewability_type")
      public int viewabilityType;
      
      public String getContributors() {
          // Serializes the raw array as is; a null array becomes the JSON text "null".
          return Util.gson.toJson(contributors);
      }
      
      public String getLatestContributors() {
          ArrayList<Contributor> list = new ArrayList<Contributor> ();
          
          // With no contributors the owner stands in, so owner must be non-null then; contributors
          // must be non-null in every case, or this line throws.
          if (contributors.length == 0) {
              list.add(new Contributor(owner.id, owner.username, owner.fullName, owner.profilePicSmall));
          }
          
          for (UserCompact contr : contributors) {
              // The check runs before each add, so entries are added while size is 0 to 4, up to
              // five in all; e.g. 7 contributors add five and stop.
              if (list.size() > MAX_SHOWN_NUMBER_OF_CONTRIBUTORS) {
                  break;
              }           
              list.add(new Contributor(contr.id, contr.username, contr.fullName, contr.profilePicSmall));
          }
          
          // too many contributors: drop the first one and append a "+N" marker
          if (contributors.length > MAX_SHOWN_NUMBER_OF_CONTRIBUTORS) {
              // Dropping index 0 and appending the marker leaves four named entries plus "+N".
              // E.g. 7 contributors: five are added, the first is removed, and the marker is "+3";
              // exactly 5 gives four names and "+1".
              list.remove(0);
              
              Contributor c = new Contributor();
              c.text = "+" + (contributors.length - MAX_SHOWN_NUMBER_OF_CONTRIBUTORS);    
              list.add(c);
          }
          
          return Util.gson.toJson(list);  
      }
      
      public String getLatestComments() {
          return Util.gson.toJson(latestComments);
      }
      
      public String getLatestLikers() {
          return Util.gson.toJson(latestLikers);
      }
      
      public boolean isOutdatedByConnection(Util.NetConnectionType netType) {
          // Only WIFI uses isOutdated; every other connection type, including null, falls to the
          // low-quality flag.
          return (netType == Util.NetConnectionType.WIFI) ? isOutdated : isOutdatedLowq;     
      }
      
      /**
       * JSON-mapped scene with used and unused clip lists, minimum and maximum durations, a full
       * flag, a scene type and instruction text, linked back to its video by id.
       */
      public static class Scene implements Serializable {
          private static final long serialVersionUID = 5214121723234394106L;
          @Key()
          public long id;
          @Key("scene_clips")
          public List<SceneClip> clips;
          @Key("unused_scene_clips")
          public List<SceneClip> unusedClips;
          @Key("min_duration")
          public float minDuration;
          @Key("max_duration")
          public float maxDuration;
          @Key("is_full")
          public boolean isFull;
          @Key("scene_type")
          public String sceneType; 
          @Key()
          public String instruction;
          @Key("instruct_template")
          public String instructTemplate;  
          @Key("video_id")
          public long videoId; 
      }
}
