/*
 * Defines a flat key-value store for strings, longs and booleans, together with the key names its
 * callers share. Constants in an interface are implicitly public static final, so every caller and
 * the CachedDatastore implementation refer to the same stored keys through these names.
 */
package com.telnelio.ijump.storage;

/**
 * Flat key-value datastore.
 */
public interface Datastore {
  /**
   * The string values are the names stored on disk. Changing one leaves data written under the old
   * name unreachable.
   */
  static final String KEY_FB_FRIENDS = "facebook_friends";
  static final String KEY_FB_FRIENDS_WHEN = "facebook_friends_when";
  static final String KEY_FLAGGED_COMMENTS = "flagged_comments";
  static final String KEY_APP_INSTALLED = "app_installed";
  static final String KEY_CLIPS_NOT_TO_BE_UPLOADED_AGAIN = "clips_not_to_be_uploaded_again";
  static final String KEY_SECRET = "secret";
  static final String KEY_ACCESS_TOKEN = "access_token";
  static final String KEY_USERNAME = "username";
  static final String KEY_FB_UID = "fb_uid";
  static final String KEY_USER_ID = "user_id";
  static final String KEY_TUMBLR_LOGGED_IN = "tumblr_logged_in";
  static final String KEY_TWITTER_LOGGED_IN = "twitter_logged_in";
  static final String KEY_TWITTER_ACCESS_TOKEN = "twitter_access_token";
  static final String KEY_TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
  static final String KEY_TUMBLR_ACCESS_TOKEN = "tumblr_access_token";
  static final String KEY_TUMBLR_ACCESS_TOKEN_SECRET = "tumblr_access_token_secret";
  static final String KEY_TUMBLR_BLOG_NAME = "tumblr_blog_name";
  static final String KEY_USER_SETTINGS_DATA_JSON = "user_settings_json";
  static final String KEY_NUE_SELECT_ALL_CONTACTS = "nue_select_all_contacts";
  static final String KEY_LAST_NEWS_AT = "last_news_at";
  static final String KEY_INSTALL_REFERRER = "INSTALL_REFERRER";
  static final String KEY_INSTALL_DEEPLINK = "INSTALL_DEEPLINK";
  static final String KEY_JUMP_TO_TOP_OF_FEED = "jump_to_top_of_feed";
  static final String KEY_NOTIFY_DATASET_CHANGED = "notify_dataset_changed";
  static final String KEY_AUTOPLAY_DISABLED = "autoplay_disabled";
  static final String KEY_FB_PUBPERM_DECLINED_VERSION = "fbpubpermdecver";
  static final String KEY_FB_PUBPERM_LATER_EXPIRE = "fbpubpermlatexp";
  static final String KEY_LAST_AUTOPLAYED = "last_autoplayed";
  /**
   * This key and the four below it are the ones refreshClear removes in CachedDatastore;
   * KEY_LAST_NEWS_AT and KEY_LAST_AUTOPLAYED are not among them.
   */
  static final String KEY_LAST_LOCAL_HKEY_AND_CLIP_PATH = "last_local_hkey_path";
  static final String KEY_LAST_COMMENTS_JSON = "last_comments_json";
  static final String KEY_LAST_HKEY = "last_hkey";
  static final String KEY_LAST_TITLE = "last_title";
  static final String KEY_LAST_DESCRIPTION = "last_description";
  static final String KEY_USER_FETCH_WHEN = "current_user_when";
  static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
  static final String KEY_GCM_APP_VERSION = "gcm_app_version";
  static final String KEY_GCM_SERVER_SENT = "gcm_server_sent";

  /**
   * In CachedDatastore each put commits before it returns and replaces any value already stored
   * under the name.
   */
  void put(String name, String value);

  void put(String name, long value);

  void put(String name, boolean value);

  /**
   * CachedDatastore returns null when the name was never stored.
   */
  String getString(String name);

  /**
   * defaultValue is returned when the name is absent.
   */
  long getLong(String name, long defaultValue);

  boolean getBoolean(String name, boolean defaultValue);

  /**
   * Removes all keys, clearing the underlying storage.
   */
  void clear();

  /**
   * Unlike clear, this removes only the last-item keys marked above.
   */
  void refreshClear();

  /**
   * Removing a name that is absent has no effect.
   */
  void remove(String name);
}
