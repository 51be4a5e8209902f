package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a video feed, with the profile's user when the feed belongs to one.
 */
public class VideosResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -2749431069926722390L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 4436370180939398812L;
        @Key
        public List<Video> videos;
        @Key("paging_key")
        public String pagingKey;
        /**
         * Set only for a profile's feed. For other feeds it is null, so check it before use.
         */
        @Key
        public User user;
    }
}
