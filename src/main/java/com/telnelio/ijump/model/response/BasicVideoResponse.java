package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;

/**
 * Reply of the video create and edit calls: the video as stored by the server.
 */
public class BasicVideoResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 6470733924802946262L;

    @Key
    public Data data;

    /**
     * Serializable because it is a field of the serializable response. It wraps the video under
     * the reply's data key.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = -2219535036658788245L;
        @Key
        public Video video;
    }
}
