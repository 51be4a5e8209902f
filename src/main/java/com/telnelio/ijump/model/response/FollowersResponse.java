package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;

import java.io.Serializable;
import java.util.List;

/**
 * One page of GET /{username}/followers.json; followed_ids, when sent, is the app user's full list.
 */
public class FollowersResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 5571129345238860742L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = -1195846357270364425L;
        @Key
        public List<User> users;
        @Key("followed_ids")
        public List<Long> followedIds;
        @Key("paging_key")
        public String pagingKey;
    }
}
