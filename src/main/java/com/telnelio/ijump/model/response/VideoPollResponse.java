package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of POST /videos/poll.json: the polled videos, and the hkeys that are no longer available.
 */
public class VideoPollResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -1410949460003766413L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 6081393850436574913L;
        @Key
        public List<Video> videos;
        /**
         * Plain hkeys of videos no longer available. No Video object comes with them.
         */
        @Key
        public List<String> disabled;
    }
}
