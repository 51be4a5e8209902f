package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;

/**
 * Reply of GET /videos/{hkey}/edit.json. EditVideoService puts it whole into the result Bundle,
 * hence Serializable.
 */
public class VideoEditResponse extends TelneLioBaseResponse implements Serializable {
    private static final long serialVersionUID = -5205512968335958231L;

    @Key
    public Data data;

    /**
     * Must be Serializable as well. Otherwise putting the response into a Bundle throws
     * NotSerializableException.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = 3592546700829851236L;
        @Key
        public Video video;
    }
}
