/*
 * Maps a paged user-list reply, with the base envelope's error, alert and sync fields plus a data
 * object holding the users and a paging key.
 */
package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;

import java.io.Serializable;
import java.util.List;

/**
 * One page of users (people search, suggested list, likers, rejumpers).
 */
public class UserListResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -3189047393513460297L;

    /**
     * Stays null when the JSON body has no data field.
     */
    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 8952163327790137530L;
        @Key
        public List<User> users;
        @Key("paging_key")
        public String pagingKey;
    }
}
