/*
 * JSON-mapped placement of a clip inside a scene, carrying both the ids and the embedded Clip,
 * start and end times, a rotation value and a class type string.
 */
package com.telnelio.ijump.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class SceneClip implements Serializable {
    private static final long serialVersionUID = 678364725487105215L;
    @Key
    public long id;
    @Key("scene_id")
    public long sceneId;    
    @Key("clip_id")
    public long clipId;
    @Key
    public Clip clip;
    
    @Key("start_time")
    public double startTime;
    @Key("end_time")
    public double endTime;
    @Key
    public int rotate;
    @Key("class_type")
    public String classType; 
}
