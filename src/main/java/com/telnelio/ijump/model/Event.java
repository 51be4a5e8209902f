/*
 * Local event record whose status payload round-trips through a JSON string: makeJson writes data
 * into json, and makeData parses json back into data. If json is null or empty, makeData leaves
 * the current data untouched.
 */
package com.telnelio.ijump.model;

import com.google.common.base.Strings;
import com.telnelio.ijump.Util;

import java.util.Date;

public class Event {
    public static final int EMPTY = 0;
    public static final int VIDEO_CREATED = 1;
    public static final int CLIP_UPLOADING = 2;
    public static final int VIDEO_UPDATING = 3;
    public long createdTs;  
    public long updatedTs;
    public String hkey;
    public String json;    
    public Data data;
    
    public class Data {        
        public int status;
        public Data() {
            status = EMPTY;
        }
    }
    
    public Event() {
        data = new Data();
        // Creation time is stamped at construction in epoch milliseconds; updatedTs stays 0 until
        // a caller sets it.
        createdTs = new Date().getTime();
        updatedTs = 0;
    }
    
    public void makeJson() {
        json = Util.gson.toJson(data);
    }
    
    public void makeData() {
        if (!Strings.isNullOrEmpty(json)) {
            data = Util.gson.fromJson(json, Data.class);
        }
    }
    
    public long getTimeOffset() {
        // Zero means never updated, so the offset is 0 rather than a large negative value; e.g.
        // created 1000 and updated 1500 gives 500.
        return (updatedTs != 0) ? updatedTs - createdTs : 0;
    }
}
