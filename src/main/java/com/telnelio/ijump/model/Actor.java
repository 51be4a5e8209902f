/*
 * Serializable record filled from JSON through @Key mappings that ties a user id to a video, with
 * a read flag, a clip count and a sort timestamp.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Actor implements Serializable {

   private static final long serialVersionUID = 1808262653904763150L;
	@Key public long id;
	@Key("user_id") 
	public long userId;
   @Key public Video video;
	@Key
	public boolean read;
	 @Key("video_id")
	 public long videoId;
	  @Key("total_clips")
	  public int totalClips;
	   @Key("sort_ts")
	   public long sortTs;
}
