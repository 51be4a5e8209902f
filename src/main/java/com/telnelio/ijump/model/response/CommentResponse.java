package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Comment;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the comment list (comments, paging key) and comment create (comment, video) calls.
 * Also passed to CommentFragment as Gson JSON, so the fields stay plain.
 */
public class CommentResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -4929184155620829536L;

    @Key
    public Data data;

    /**
     * Which fields are set depends on the call. A list reply fills comments and pagingKey, a
     * create reply fills comment and video, and the rest stay null.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = 7442398711604165340L;
        @Key
        public List<Comment> comments;
        @Key("paging_key")
        public String pagingKey;
        @Key
        public Comment comment;
        @Key
        public Video video;
    }
}
