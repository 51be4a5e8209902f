package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;

import java.io.Serializable;
import java.util.List;

/**
 * One page of GET /{username}/follows.json; followed_ids, when sent, is the app user's full list.
 */
public class FollowsResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -8146251830941167393L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 3167402978624001514L;
        @Key
        public List<User> users;
        /**
         * Null when the reply omits followed_ids, so check it before use. Since it is the full
         * list, one page's value covers every page.
         */
        @Key("followed_ids")
        public List<Long> followedIds;
        @Key("paging_key")
        public String pagingKey;
    }
}
