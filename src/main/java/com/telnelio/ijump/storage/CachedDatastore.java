/*
 * Stores strings, longs and booleans in the private SharedPreferences file named by NAME. A
 * HashMap keeps recently read or written values so that repeat reads skip the preferences lookup.
 * Every write commits synchronously and then updates the cache.
 */
package com.telnelio.ijump.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Datastore with |Map| cache for faster reads.
 */
public class CachedDatastore implements Datastore {
  public static final String NAME = "TelneLio";
  private final SharedPreferences mPrefs;
  // Cache last reads
  private final Map<String, Object> mCache = new HashMap<String, Object>();

  public CachedDatastore(Context context) {
    mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  public synchronized void put(String name, String value) {
    mPrefs.edit().putString(name, value).commit();
    mCache.put(name, value);
  }

  public synchronized void put(String name, long value) {
    mPrefs.edit().putLong(name, value).commit();
    mCache.put(name, Long.valueOf(value));
  }

  public void put(String name, boolean value) {
    mPrefs.edit().putBoolean(name, value).commit();
    mCache.put(name, Boolean.valueOf(value));
  }

  public String getString(String name) {
    String value;
    if (mCache.containsKey(name)) {
      value = (String) mCache.get(name);
    } else {
      // Absent names are not cached, so a missing key is looked up in the preferences on every
      // call and null is returned.
      value = mPrefs.getString(name, null);
      if (value != null) {
        mCache.put(name, value);
      } else {
        mCache.remove(name);
      }
    }
    return value;
  }

  public long getLong(String name, long defaultValue) {
    long value;
    if (mCache.containsKey(name)) {
      value = (Long) mCache.get(name);
    } else {
      value = mPrefs.getLong(name, defaultValue);
      // Only values that differ from the caller's default are cached, so a stored value equal to
      // the default is re-read each time. Once a value is cached, later calls ignore the default
      // they pass.
      if (value != defaultValue) {
        mCache.put(name, Long.valueOf(value));
      } else {
        mCache.remove(name);
      }
    }
    return value;
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    boolean value;
    if (mCache.containsKey(name)) {
      value = (Boolean) mCache.get(name);
    } else {
      value = mPrefs.getBoolean(name, defaultValue);
      if (value != defaultValue) {
        mCache.put(name, Boolean.valueOf(value));
      } else {
        mCache.remove(name);
      }
    }
    return value;
  }

  public void clear() {
    mPrefs.edit().clear().commit();
    mCache.clear();
  }

  public void refreshClear() {
    // Removes only these five keys and leaves every other key in place.
    remove(KEY_LAST_LOCAL_HKEY_AND_CLIP_PATH);
    remove(KEY_LAST_COMMENTS_JSON);
    remove(KEY_LAST_HKEY);
    remove(KEY_LAST_TITLE);
    remove(KEY_LAST_DESCRIPTION);
  }

  public void remove(String name) {
    mPrefs.edit().remove(name).commit();
    mCache.remove(name);
  }
}
