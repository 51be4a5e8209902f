package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Reply of a like, unlike or comment delete: the like count after the change.
 */
public class LikeResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -6618373420862104052L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1893364337302366905L;
        /**
         * Boxed, so a reply without total_likes leaves this null rather than 0.
         */
        @Key("total_likes")
        public Integer totalLikes;
    }
}
