/*
 * JSON-mapped clip record whose identity is its id alone: equals and hashCode look only at id, so
 * two clips with the same id but different URLs or durations count as equal and collapse in sets
 * or maps.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public class Clip implements Serializable {
    private static final long serialVersionUID = 670946777987105215L;
    @Key
    public long id;
    @Key("preview_image_url")
    public String previewImageUrl;
    @Key("preview_image2_url")
    public String previewImage2Url;
    @Key("clip_source_path")
    public String clipSourcePath;
    @Key("recorded_at_ts")
    public long recordedAtTs;
    @Key
    public double duration;  
    @Key
    public User user;
    
    /**
     * Labels each value with its JSON key name rather than the Java field name, so logged output
     * matches the wire format.
     */
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("preview_image_url", previewImageUrl)
                .add("preview_image2_url", previewImage2Url)
                .add("clip_source_path", clipSourcePath)
                .add("recorded_at_ts", recordedAtTs)
                .add("duration", duration)
                .add("user", user)
                .toString();
    }
    @Override
    public boolean equals(Object clip) {
        return (clip != null) && (clip instanceof Clip) && ((Clip)clip).id == this.id;    
    }   
    @Override
    public int hashCode() {
        // Hashes only id, which keeps it consistent with equals.
        return Objects.hashCode(this.id);    
    }
}
