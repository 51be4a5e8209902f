package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;
import java.util.List;

/**
 * A user, with one page of the videos they own when the call lists them.
 */
public class UserResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 1307981232563862640L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = -7634937412097394071L;
        @Key
        public User user;
        /**
         * Null when the call does not list the user's videos. pagingKey then refers to no list.
         */
        @Key
        public List<Video> videos;
        @Key("paging_key")
        public String pagingKey;
    }
}
