package com.telnelio.ijump.model;

import android.view.View;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One clip of a video's timeline (the JSON "cdata" entries): where it starts in the final video
 * and for how long, both in seconds, and who recorded it. The field names are the JSON names,
 * for both the API parser and Gson.
 */
public class VideoClips implements Serializable {
    /**
     * Kept fixed so that serialized clips still read back. imageHolder is transient, so it comes
     * back null.
     */
    private static final long serialVersionUID = -1180736914536214452L;

    @Key
    public double timestamp;
    @Key
    public double duration;
    @Key
    public long user_id;
    @Key
    public String username;
    @Key
    public String profile_pic_small;

    /**
     * The thumbnail view showing this clip's author on a card; local only.
     */
    public transient View imageHolder;
}
