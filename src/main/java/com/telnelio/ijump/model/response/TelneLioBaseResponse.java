package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.User;

import java.io.Serializable;
import java.util.List;

/**
 * Envelope shared by every API reply: an application error (sent in a 2xx body), an optional
 * system alert to show, and optional sync data that TelneLioApplication.ResponseParser stores.
 * Serializable so that subclasses put whole into a Bundle keep these fields too.
 */
public class TelneLioBaseResponse implements Serializable {
    /**
     * Keep each serialVersionUID fixed, so serialized copies still read back after fields are
     * added.
     */
    private static final long serialVersionUID = 4810247411379130716L;

    /**
     * Null on success. An error still arrives with a 2xx status, so check this before reading
     * data.
     */
    @Key
    public Error error;
    @Key("sys_alert")
    public SysAlert sysAlert;
    @Key
    public Sync sync;

    public static class Error implements Serializable {
        private static final long serialVersionUID = -3502813462780437162L;
        /**
         * A primitive, so an error object without a code reads as 0.
         */
        @Key
        public int code;
        @Key
        public String message;
    }

    public static class SysAlert implements Serializable {
        private static final long serialVersionUID = 2386618727043372514L;
        @Key
        public String title;
        @Key
        public String message;
        @Key
        public String url;
    }

    public static class Sync implements Serializable {
        private static final long serialVersionUID = -6043129851716279370L;
        @Key("latest_follows")
        public List<User> latestFollows;
    }
}
